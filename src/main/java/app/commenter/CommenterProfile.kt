/*
 * Holds a commenter token and a display name, each set through its own setter, and turns them into
 * a two-key JSON object of string primitives.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterProfile {
    private var commenterToken: String = ""
    private var name: String = ""

    fun setCommenterToken(value: String) {
        this.commenterToken = value
    }

    fun setName(value: String) {
        this.name = value
    }

    fun toJson(): JsonObject {
        val map = mapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        )
        return JsonObject(map)
    }
}
