package bundles

import android.os.Bundle

/** The bundle's values by key. */
fun bundleToMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith {
    @Suppress("DEPRECATION")
    bundle.get(it)
}

/** A bundle of the map's values; null when one is of a type a bundle does not hold. */
fun mapToBundle(map: Map<String, Any?>): Bundle? {
    val bundle = Bundle()
    for ((key, value) in map) {
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            else -> return null
        }
    }
    return bundle
}
