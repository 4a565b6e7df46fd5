/*
 * Stateless helpers over kotlinx.serialization JSON trees: parsing text, reading typed fields with
 * fallbacks, walking slash-separated paths, and building objects by editing a MutableMap that
 * callers later wrap in a JsonObject. The readers accept a nullable element and return null, NaN
 * or a caller default when a key is absent. Most of them call jsonObject on a non-null element,
 * which throws when the element is not an object. Every parse or encode call builds its own Json
 * configuration, so no state is shared between calls.
 */
package rs.core.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonHelper {
	/**
	 * Holds either the parsed element or the caught exception. A null ParseResult from tryParse
	 * means the input text itself was null.
	 */
	class ParseResult(
		val element: JsonElement? = null,
		val exception: Exception? = null
	) {}

	/* json helpers */

	@JvmStatic
	fun tryParse(text: String?): ParseResult? {
		// A null text skips parsing and yields null. Any parse failure becomes a ParseResult with
		// only exception set, so callers never see the throw.
		return try {
			text?.let { ParseResult(parseElement(it)) }
		} catch (e: SerializationException) {
			ParseResult(exception = e)
		} catch (e: IllegalStateException) {
			ParseResult(exception = e)
		} catch (e: Exception) {
			ParseResult(exception = e)
		}
	}

	@JvmStatic
	fun parseElement(text: String): JsonElement {
		// Lenient mode accepts input that strict JSON rejects, such as unquoted strings.
		return Json { isLenient = true }.parseToJsonElement(text)
	}

	@JvmStatic
	fun toJsonString(element: JsonElement): String {
		// element.jsonObject throws for arrays, primitives and JsonNull, so only objects can be
		// encoded here.
		return Json {
			encodeDefaults = true
		}.encodeToString(JsonElement.serializer(), element.jsonObject)
	}

	@JvmStatic
	fun toJsonStringOrNull(element: JsonElement?): String? {
		return element?.let { toJsonString(it) }
	}

	@JvmStatic
	fun parseArray(text: String?): JsonArray? {
		// A failed parse gives a null element and so a null array. Well-formed text that is not an
		// array still throws from jsonArray.
		return tryParse(text)?.element?.jsonArray
	}

	@JvmStatic
	fun parseObject(text: String): JsonObject {
		return parseElement(text).jsonObject
	}

	@JvmStatic
	fun parseObjectOrNull(text: String?): JsonObject? {
		// Only a null text gives null. Malformed text throws, unlike parseObjectSafely.
		return text?.let { parseObject(it) }
	}

	@JvmStatic
	fun parseObjectSafely(text: String?): JsonObject? {
		return tryParse(text)?.element?.jsonObject
	}

	/* json elements */

	@JvmStatic
	fun toPrettyString(element: JsonElement?): String {
		// A null element prints as the literal text "null". Special floats such as NaN are allowed
		// in the output.
		return (element?.let { e ->
			Json {
				prettyPrint = true
				allowSpecialFloatingPointValues = true
			}.encodeToString(JsonElement.serializer(), e)
		}) ?: "null"
	}

	fun isNonEmptyObject(element: JsonElement?): Boolean {
		return element?.let {
			// JsonNull and non-object elements throw here rather than returning false.
			!(it.jsonObject.isEmpty())
		} ?: false
	}

	@JvmStatic
	fun containsKey(element: JsonElement?, name: String): Boolean {
		return element?.let {
			// The JsonNull check comes first so that jsonObject is never called on JsonNull.
			!(it is JsonNull) && it.jsonObject.contains(name)
		} ?: false
	}


	/* path resolution: segments separated by '/' */

	fun resolvePath(element: JsonElement?, path: String): JsonElement? {
		// Recursion with getObjectAtPath. For "a/b/c", "a" and then "b" are resolved as objects,
		// and "c" is read from the last one. A path without '/' is a single key lookup, so an
		// empty path looks up the key "".
		val slash = path.indexOf("/")

		return if (slash != -1) {
			val currentPathSegment = path.substring(0, slash);
			val newPath = path.substring(slash + 1);

			// Each step before the last goes through getObjectAtPath, so a JsonNull in the middle
			// of the path ends the lookup with null. A non-object value in the middle of the path throws instead.
			return resolvePath(
				getObjectAtPath(element, currentPathSegment),
				newPath
			)
		} else {
			element?.let {
				it.jsonObject[path]
			}
		}
	}

	@JvmStatic
	fun getObjectAtPath(element: JsonElement?, path: String): JsonObject? {
		// A missing key or an explicit JsonNull both give null. Any other non-object value throws.
		return resolvePath(element, path)?.let {
			if (it is JsonNull) {
				null
			} else {
				it.jsonObject
			}
		}
	}

	@JvmStatic
	fun getArray(element: JsonElement?, name: String): JsonArray? {
		return element?.let {
			it.jsonObject[name]?.jsonArray
		}
	}

	@JvmStatic
	fun getString(element: JsonElement?, name: String): String? {
		// contentOrNull gives null for a JSON null. A number comes back as its text, for example 5
		// gives "5".
		return element?.let { e ->
			e.jsonObject[name]?.jsonPrimitive?.contentOrNull
		}
	}

	@JvmStatic
	fun getStringOrDefault(element: JsonElement?, name: String, default: String): String {
		// Checked first because getString would call jsonObject on JsonNull and throw.
		if (element is JsonNull) {
			return default
		}
		return getString(element, name) ?: default
	}

	@JvmStatic
	fun getBoolean(element: JsonElement?, name: String, default: Boolean = false): Boolean {
		// getBooleanOrNull falls back to the non-null default on every null path, so checkNotNull
		// cannot fail here.
		return checkNotNull(getBooleanOrNull(element, name, default))
	}

	@JvmStatic
	fun getBooleanOrNull(
		element: JsonElement?,
		name: String,
		default: Boolean? = null
	): Boolean? {
		return element?.let { e ->
			if (e is JsonNull) {
				default
			} else {
				e.jsonObject[name]?.jsonPrimitive?.booleanOrNull ?: default
			}
		} ?: default
	}

	@JvmStatic
	fun getDouble(element: JsonElement?, name: String): Double {
		// NaN marks a missing or non-numeric value. Numeric strings written by putDouble parse
		// back, for example "1.5" gives 1.5.
		return element?.let { e ->
			e.jsonObject[name]?.jsonPrimitive?.doubleOrNull
		} ?: Double.NaN
	}

	@JvmStatic
	fun getFloat(element: JsonElement?, name: String): Float {
		return element?.let { e ->
			e.jsonObject[name]?.jsonPrimitive?.floatOrNull
		} ?: Float.NaN
	}

	@JvmStatic
	fun getFloatOrDefault(element: JsonElement?, name: String, default: Float): Float {
		return element?.let { e ->
			e.jsonObject[name]?.jsonPrimitive?.floatOrNull
		} ?: default
	}

	@JvmStatic
	fun getIntOrDefault(element: JsonElement?, name: String, default: Int): Int {
		return element?.let { e ->
			if (e is JsonNull) {
				default
			} else {
				// intOrNull rejects values that do not fit in an Int, so 3000000000 yields the
				// default.
				e.jsonObject[name]?.jsonPrimitive?.intOrNull ?: default
			}
		} ?: default
	}

	@JvmStatic
	fun getLongOrDefault(element: JsonElement?, name: String, default: Long): Long {
		return element?.let { e ->
			if (e is JsonNull) {
				default
			} else {
				e.jsonObject[name]?.jsonPrimitive?.longOrNull ?: default
			}
		} ?: default
	}

	/* map building */

	fun toMap(jsonObject: JsonObject?): MutableMap<String, JsonElement> {
		// Copies the entries into a fresh mutable map, so the result can be edited. A null object
		// gives an empty map.
		val map = mutableMapOf<String, JsonElement>()

		jsonObject?.let {
			for ((key, value) in it) {
				map[key] = value
			}
		}

		return map
	}

	fun createChildObject(
		parentMap: MutableMap<String, JsonElement>,
		name: String
	): MutableMap<String, JsonElement> {
		// The child is attached at once and its backing map is returned, so the caller can fill
		// the child in place.
		val subMap = mutableMapOf<String, JsonElement>()
		putObject(parentMap, name, JsonObject(subMap))
		return subMap
	}

	@JvmStatic
	fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
		// A null value removes the key instead of storing JsonNull.
		value?.let {
			map[key] = JsonPrimitive(it)
		} ?: map.remove(key)
	}

	@JvmStatic
	fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
		value?.let {
			// Unlike putString, a null here stores an explicit JsonNull.
			map[key] = JsonPrimitive(it)
		} ?: map.put(key, JsonNull)
	}

	@JvmStatic
	fun putBooleanIfChanged(
		map: MutableMap<String, JsonElement>,
		key: String,
		value: Boolean,
		old: Boolean
	) {
		// Keeps only differences from old. Writing back the old value deletes the key.
		if (value != old) {
			map[key] = JsonPrimitive(value)
		} else {
			map.remove(key)
		}
	}

	@JvmStatic
	fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
		map[key] = JsonPrimitive(value)
	}

	@JvmStatic
	fun putIntIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Int, old: Int) {
		// As the other IfChanged helpers: an unchanged value removes any existing entry for the key.
		if (value != old) {
			map[key] = JsonPrimitive(value)
		} else {
			map.remove(key)
		}
	}

	@JvmStatic
	fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
		map[key] = JsonPrimitive(value)
	}

	@JvmStatic
	fun putLongIfChanged(
		map: MutableMap<String, JsonElement>,
		key: String,
		value: Long,
		old: Long
	) {
		if (value != old) {
			map[key] = JsonPrimitive(value)
		} else {
			map.remove(key)
		}
	}

	@JvmStatic
	fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
		// NaN removes the key, which matches getDouble returning NaN for a missing key.
		if (value.isNaN()) {
			map.remove(key)
		} else {
			map[key] = JsonPrimitive(value.toString()) // numbers are stored as strings
		}
	}

	@JvmStatic
	fun putFloatIfChanged(
		map: MutableMap<String, JsonElement>,
		key: String,
		value: Float,
		old: Float = Float.NaN
	) {
		// NaN != NaN is true, so the second check treats two NaNs as unchanged. With the default
		// old of NaN, any real value is written, for example 2.5f is stored as "2.5".
		if (value != old && !(value.isNaN() && old.isNaN())) {
			map[key] = JsonPrimitive(value.toString()) // numbers are stored as strings
		} else {
			map.remove(key)
		}
	}

	@JvmStatic
	fun putObject(map: MutableMap<String, JsonElement>, key: String, jsonObject: JsonObject?) {
		// A null object removes the key.
		jsonObject?.let {
			map[key] = it
		} ?: map.remove(key)
	}

	@JvmStatic
	fun putArray(map: MutableMap<String, JsonElement>, key: String, array: JsonArray?) {
		// A null array removes the key.
		array?.let {
			map[key] = it
		} ?: map.remove(key)
	}
}
