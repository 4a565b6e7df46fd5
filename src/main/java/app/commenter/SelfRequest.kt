package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Asks who the commenter of a token is. */
class SelfRequest(private val commenterToken: String) {
    fun toJson(): JsonObject = JsonObject(mapOf("commenterToken" to JsonPrimitive(commenterToken)))
}
