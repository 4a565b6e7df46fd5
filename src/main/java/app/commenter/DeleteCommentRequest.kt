package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Asks the comment server to delete one of the signed-in commenter's comments. */
class DeleteCommentRequest {
    var commenterToken: String = ""
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "commentHex", commentHex)
        return JsonObject(map)
    }
}
