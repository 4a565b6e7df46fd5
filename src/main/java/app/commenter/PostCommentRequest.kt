package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** A new comment on a page (path), as an answer to parentCommentHex ("root" for the top level); the text is sent as "markdown". */
class PostCommentRequest {
    var commenterToken: String = ""
    var commenterHex: String = ""
    var path: String = ""
    var comment: String = ""
    var parentCommentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "commenterHex", commenterHex)
        JsonHelper.putString(map, "path", path)
        JsonHelper.putString(map, "markdown", comment)
        JsonHelper.putString(map, "parentHex", parentCommentHex)
        return JsonObject(map)
    }
}
