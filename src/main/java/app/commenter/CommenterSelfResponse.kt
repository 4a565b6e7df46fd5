package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Who the commenter of a token is: the id (hex) and name in the answer's "commenter" object. */
class CommenterSelfResponse(val success: Boolean, val commenterHex: String?, val name: String?) {
    companion object {
        fun fromJson(json: JsonObject): CommenterSelfResponse {
            val commenter = JsonHelper.getObjectAtPath(json, "commenter")
            return CommenterSelfResponse(
                JsonHelper.getBoolean(json, "success"),
                JsonHelper.getString(commenter, "commenterHex"),
                JsonHelper.getString(commenter, "name")
            )
        }
    }
}
