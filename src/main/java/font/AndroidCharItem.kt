package font

import android.graphics.Bitmap
import scene.actors.CharItem

/**
 * A glyph rasterised with android.graphics; the bitmap is kept until it is uploaded to the font
 * atlas or the cache lets the glyph go.
 */
class AndroidCharItem(var bitmap: Bitmap?) : CharItem() {

    /** Recycles the bitmap if it was not uploaded yet. */
    override fun update() {
        bitmap?.recycle()
        bitmap = null
    }
}
