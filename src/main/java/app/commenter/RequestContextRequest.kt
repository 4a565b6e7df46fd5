package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Asks where a comment is: its page and parent. */
class RequestContextRequest {
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commentHex", commentHex)
        return JsonObject(map)
    }
}
