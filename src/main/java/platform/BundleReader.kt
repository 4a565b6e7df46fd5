/*
 * Maps each key of a Bundle to its value; a null Bundle gives an empty map.
 */
package platform

import android.os.Bundle

/** A Bundle's values by key. */
object BundleReader {
    fun toMap(bundle: Bundle?): Map<String, Any?> {
        if (bundle == null) return emptyMap()
        @Suppress("DEPRECATION")
        return bundle.keySet().associateWith { bundle.get(it) }
    }
}
