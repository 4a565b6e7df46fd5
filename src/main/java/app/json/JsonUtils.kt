package app.json

import org.json.JSONObject

object JsonUtils {
    /** The string at key; null when the key is missing or null. */
    fun getStringOrNull(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key)

    /** [json] as indented text. */
    fun format(json: kotlinx.serialization.json.JsonElement?): String = rs.core.json.JsonHelper.toPrettyString(json)
}
