/*
 * Holds a commenter hex and token and serializes them into a JSON object with the keys
 * commenterHex and commenterToken.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

class CommenterAuth {
    private var commenterToken: String = ""
    private var commenterHex: String = ""

    fun setCommenterToken(value: String) {
        commenterToken = value
    }

    fun setCommenterHex(value: String) {
        this.commenterHex = value
    }

    /**
     * LinkedHashMap keeps insertion order, so commenterHex is always written before
     * commenterToken.
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "commenterHex", commenterHex)
        JsonHelper.putString(map, "commenterToken", commenterToken)
        return JsonObject(map)
    }
}
