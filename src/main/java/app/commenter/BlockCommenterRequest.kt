package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Asks the comment server to hide a commenter's comments from the signed-in commenter; the comment is the one the block was asked from. */
class BlockCommenterRequest {
    var commenterToken: String = ""
    var commenterHex: String = ""
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "commenterHex", commenterHex)
        JsonHelper.putString(map, "commentHex", commentHex)
        return JsonObject(map)
    }
}
