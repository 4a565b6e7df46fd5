package capture

import android.graphics.Bitmap
import gl.Gl
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads a rectangle of the frame the GL thread drew into a bitmap; called on the GL thread. */
object ScreenCapture {
    fun capture(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN)
        Gl.glReadPixels(x, y, width, height, buffer)
        val rgba = IntArray(width * height)
        buffer.asIntBuffer().get(rgba)
        // GL rows run bottom-up with RGBA bytes; bitmap rows run top-down with ARGB ints.
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val c = rgba[row * width + col]
                argb[(height - 1 - row) * width + col] =
                    (c and 0xff00ff00.toInt()) or ((c shl 16) and 0xff0000) or ((c ushr 16) and 0xff)
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }
}
