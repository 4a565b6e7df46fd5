package geometry

import android.graphics.Matrix
import android.graphics.Rect
import app.bitmap.BitmapUtils

object MatrixHelper {
    /** Sets [m] to turn a [width] x [height] picture by [rotation] degrees and scale it to fill [dest]. */
    @JvmStatic
    fun computeMatrix(width: Int, height: Int, dest: Rect, m: Matrix, rotation: Int) {
        m.reset()
        BitmapUtils.applyRotation(m, rotation, width.toFloat(), height.toFloat())
        val turned = rotation / 90 % 2 != 0
        val turnedWidth = if (turned) height else width
        val turnedHeight = if (turned) width else height
        m.postScale(dest.width().toFloat() / turnedWidth, dest.height().toFloat() / turnedHeight)
        m.postTranslate(dest.left.toFloat(), dest.top.toFloat())
    }
}
