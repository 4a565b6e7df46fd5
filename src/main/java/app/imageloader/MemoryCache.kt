/*
 * Get/put wrapper over a passed-in LruCache, which handles sizing and eviction.
 */
package app.imageloader

import android.graphics.Bitmap
import android.util.LruCache

class MemoryCache(val cache: LruCache<String, Bitmap>) {
    fun get(key: String): Bitmap? = cache.get(key)
    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
