package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Asks for the commenters the signed-in commenter has blocked. */
class BlockedCommentersRequest {
    var commenterToken: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        return JsonObject(map)
    }
}
