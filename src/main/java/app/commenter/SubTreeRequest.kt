package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Asks for the comments of a page under one parent ("root" for the top level), as the signed-in commenter sees them. */
class SubTreeRequest {
    var commenterToken: String = ""
    var path: String = ""
    var parentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "path", path)
        JsonHelper.putString(map, "parentHex", parentHex)
        return JsonObject(map)
    }
}
