package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The comment server's answer to a delete: success, or the server's message. */
class DeleteCommentResponse(val success: Boolean, val message: String?) {
    companion object {
        fun fromJson(json: JsonObject): DeleteCommentResponse =
            DeleteCommentResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "message"))
    }
}
