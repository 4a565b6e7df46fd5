/*
 * Wraps the kotlinx serialization Retrofit converter factory in a factory that handles two cases
 * itself. A request body declared as a Map goes through toJson into a JSON tree. An answer
 * declared as Any is parsed into a JsonElement. Every other type goes to the wrapped factory
 * unchanged.
 */
package converter

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Retrofit converters on kotlinx serialization (the served converter) that also take untyped
 * values: a Map of plain values (strings, numbers, booleans, lists, maps) as a JSON body, and an
 * untyped (Any) answer read as a JsonElement.
 */
object SerializationConverters {
    fun create(json: Json, contentType: MediaType): Converter.Factory = object : Converter.Factory() {
        private val typed = json.asConverterFactory(contentType)

        override fun requestBodyConverter(
            type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<*, RequestBody>? {
            // A Map<String, Any> parameter comes as a ParameterizedType, so its raw type is
            // compared; a bare Map type is used as it is.
            val raw = (type as? ParameterizedType)?.rawType ?: type
            if (raw != Map::class.java) return typed.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
            return Converter<Map<*, *>, RequestBody> { value -> toJson(value).toString().toRequestBody(contentType) }
        }

        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
            if (type != Any::class.java) return typed.responseBodyConverter(type, annotations, retrofit)
            // An empty or blank body gives JsonNull instead of a parse failure.
            return Converter<ResponseBody, Any> { body -> body.string().let { if (it.isBlank()) JsonNull else json.parseToJsonElement(it) } }
        }
    }

    /**
     * Works recursively: map keys become strings through toString, and nested maps and lists are
     * walked. Any other object falls back to a string primitive of its toString. For example,
     * mapOf(1 to listOf(true, null)) gives {"1":[true,null]}.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
