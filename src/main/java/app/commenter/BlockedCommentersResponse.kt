package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonHelper

/** The commenters the signed-in commenter has blocked, each a JSON object with "commenterHex" and "name". */
class BlockedCommentersResponse(val success: Boolean, val commenters: List<JsonObject>) {
    companion object {
        fun fromJson(json: JsonObject): BlockedCommentersResponse = BlockedCommentersResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getArray(json, "commenters")?.map { it.jsonObject } ?: emptyList()
        )
    }
}
