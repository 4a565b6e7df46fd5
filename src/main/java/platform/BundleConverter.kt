/*
 * Copies each map entry into a new Bundle under its key, choosing the put call by the value's
 * runtime type; any other type is stored as its toString() text.
 */
package platform

import android.os.Bundle

/** A map of texts, numbers and flags as a Bundle. */
object BundleConverter {
    fun toBundle(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                // A null value keeps its key, stored as a null string.
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
