/*
 * Reads a string field and returns null when the key is missing or JSON null.
 */
package app.payment

import org.json.JSONObject

fun JSONObject.optStringOrNull(key: String): String? {
    return if (isNull(key)) null else optString(key)
}
