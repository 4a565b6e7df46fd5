/*
 * Parses the error event's JSON, takes its "body" object and deserializes it with the handler's
 * discount deserializer.
 */
package app.payment

import org.json.JSONObject

internal class ResponseBodyMapper(private val self: ResponseHandler) : (ErrorEvent) -> Any? {
    override fun invoke(result: ErrorEvent): Any? {
        val body = JSONObject(result.jsonString).getJSONObject("body")
        return self.discountDeserializer.deserialize(body)
    }
}
