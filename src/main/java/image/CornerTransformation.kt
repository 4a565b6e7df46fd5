/*
 * Paints the source bitmap through a clamped shader into a new ARGB bitmap as a rounded rectangle
 * inset by the margin. For TOP or BOTTOM, one half is then filled again as a plain rectangle, so
 * the other two corners stay square.
 */
package image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Rounds the corners of a picture (Picasso): radius and margin in pixels, which corners. */
class CornerTransformation(private val radius: Int, private val margin: Int, private val corners: Corners) : Transformation {
    enum class Corners { ALL, TOP, BOTTOM }

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val canvas = Canvas(result)
        val r = radius.toFloat()
        // Pixels outside the margin stay transparent. For example, a 100x80 source with margin 4
        // gives the rect 4..96 by 4..76.
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        canvas.drawRoundRect(rect, r, r, paint)
        // The corners that stay square are drawn over square.
        if (corners == Corners.TOP) canvas.drawRect(rect.left, rect.centerY(), rect.right, rect.bottom, paint)
        if (corners == Corners.BOTTOM) canvas.drawRect(rect.left, rect.top, rect.right, rect.centerY(), paint)
        if (result != source) source.recycle()
        return result
    }

    /**
     * Picasso caches results by this key, so it must include all three parameters.
     */
    override fun key(): String = "corners(radius=$radius, margin=$margin, $corners)"
}
