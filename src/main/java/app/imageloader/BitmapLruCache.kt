/*
 * Bitmap LRU cache counted in kilobytes; each entry weighs byteCount / 1024, rounded down.
 */
package app.imageloader

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxKB: Int) : LruCache<String, Bitmap>(maxKB) {
    override fun sizeOf(key: String, bitmap: Bitmap) = bitmap.byteCount / 1024
}
