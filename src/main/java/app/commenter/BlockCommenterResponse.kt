package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The comment server's answer to a block: success, or the server's message. */
class BlockCommenterResponse(val success: Boolean, val message: String?) {
    companion object {
        fun fromJson(json: JsonObject): BlockCommenterResponse =
            BlockCommenterResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "message"))
    }
}
