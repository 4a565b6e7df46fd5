package textfit

import android.content.Context
import android.graphics.Paint

/** The text size that fits a text in a box. */
class TextMetrics(val textSize: Float)

class TextMetricsBuilder(private val context: Context) {
    /** The largest size (px) at which [text] fits [maxWidth] (0 for any) and [maxHeight]; [minSize] at least. */
    fun build(maxWidth: Int, maxHeight: Int, text: String, minSize: Int): TextMetrics {
        val paint = Paint()
        var size = maxOf(maxHeight, minSize, 1).toFloat()
        while (size > minSize && size > 1) {
            paint.textSize = size
            val fm = paint.fontMetrics
            val fits = (maxWidth == 0 || paint.measureText(text) <= maxWidth) && fm.descent - fm.ascent <= maxOf(maxHeight, 1)
            if (fits) break
            size -= 1f
        }
        return TextMetrics(size)
    }
}
