package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The comment server's answer to a new comment: success and the new comment's id, or the server's message. */
class PostCommentResponse(val success: Boolean, val message: String?, val commentHex: String?) {
    companion object {
        fun fromJson(json: JsonObject): PostCommentResponse = PostCommentResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getString(json, "message"),
            JsonHelper.getString(json, "commentHex")
        )
    }
}
