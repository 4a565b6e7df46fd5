/*
 * Holds parsed radar time data: an update string, the available time strings and the index of the
 * current one. parseJson returns null when "updated" or "available" is missing, and getCurrent
 * resolves the index with a bounds check.
 */
package yo.lib.mp.model.radar

import rs.core.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class TimesData {
    /**
     * The lateinit fields are set by parseJson; reading them before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var updated: String
    @JvmField
    var current = -1
    lateinit var available: List<String>

    fun getCurrent(): String? {
        val size = available.size
        val i = current
        // An out-of-range index gives null, including the default -1 used when "current" is
        // absent. For example, current 2 with two entries gives null.
        return if (i < 0 || i >= size) null else available[i]
    }

    companion object {
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonHelper.getString(json, "updated") ?: return null
            val currentIndex = JsonHelper.getIntOrDefault(json, "current", -1)
            val array = JsonHelper.getArray(json, "available") ?: return null
            val available = mutableListOf<String>()
            // jsonPrimitive throws IllegalArgumentException for object or array elements, and
            // nothing here catches it.
            array.forEach { element ->
                available.add(element.jsonPrimitive.content)
            }
            val result = TimesData()
            result.updated = updated
            result.current = currentIndex
            result.available = available
            return result
        }
    }
}
