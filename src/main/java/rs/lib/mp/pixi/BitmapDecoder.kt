/*
 * Decodes raw file bytes into an RsBitmap by loading them into a new BitmapTexture with the given
 * mode.
 */
package rs.lib.mp.pixi

import graphics.RsBitmap
import rs.core.RsError
import rs.lib.android.bitmap.BitmapTexture

internal object BitmapDecoder {
    @Throws(RsError::class)
    fun decode(fileData: ByteArray, mode: Int = 1): RsBitmap {
        val bitmap = BitmapTexture()
        bitmap.load(fileData, mode)
        return bitmap
    }
}
