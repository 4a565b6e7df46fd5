/*
 * Rescales each cover its CoverLoader delivers to the size last given to setSize, then passes it
 * on through onBitmapReady.
 */
package cover

import android.content.Context
import android.graphics.Bitmap
import cardmodel.LandscapeCardData
import rs.core.event.Signal
import rs.lib.mp.pixi.PointF

/** The card's cover beside its list (landscape layout): the full cover, scaled to the cover's size. */
class CoverBitmapLoader(private val context: Context) {
    val onBitmapReady = Signal<Bitmap?>()
    private val loader = CoverLoader()
    private var size = PointF(0f, 0f)

    init {
        // While no width is set (size.x is 0), or the load gave null, the bitmap passes through
        // unscaled; setSize must come before the result arrives to apply.
        loader.result.observe { bitmap ->
            val scaled = if (bitmap != null && size.x > 0f) Bitmap.createScaledBitmap(bitmap, size.x.toInt(), size.y.toInt(), true) else bitmap
            onBitmapReady.dispatch(scaled)
        }
    }

    fun setSize(size: PointF) {
        this.size = size
    }

    fun load(card: LandscapeCardData) = loader.load(card)

    fun dispose() {
        loader.dispose()
        onBitmapReady.removeAll()
    }
}
