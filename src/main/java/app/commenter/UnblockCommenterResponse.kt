package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The comment server's answer to an unblock: success, or the server's message. */
class UnblockCommenterResponse(val success: Boolean, val message: String?) {
    companion object {
        fun fromJson(json: JsonObject): UnblockCommenterResponse =
            UnblockCommenterResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "message"))
    }
}
