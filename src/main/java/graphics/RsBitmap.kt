package graphics

import android.graphics.BitmapFactory
import rs.core.RsError

/**
 * Pixels of a decoded image as bytes, row after row from the top: bytesPerPixel bytes each (1 for
 * grayscale, 4 for RGBA).
 */
open class RsBitmap {
    var pixels: ByteArray? = null
    var width = 0
    var height = 0
    var bytesPerPixel = 4
    var channelCount = 4

    /**
     * Decodes PNG, JPEG or WebP data into RGBA pixels. The mode is passed on by callers for
     * subclasses; the plain decode does not use it.
     */
    @Throws(RsError::class)
    open fun load(bytes: ByteArray, mode: Int) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw RsError("decodeError", "Image data could not be decoded")
        val w = bitmap.width
        val h = bitmap.height
        val colors = IntArray(w * h)
        bitmap.getPixels(colors, 0, w, 0, 0, w, h)
        bitmap.recycle()
        val data = ByteArray(w * h * 4)
        for (i in colors.indices) {
            val argb = colors[i]
            data[i * 4] = (argb shr 16).toByte()
            data[i * 4 + 1] = (argb shr 8).toByte()
            data[i * 4 + 2] = argb.toByte()
            data[i * 4 + 3] = (argb ushr 24).toByte()
        }
        pixels = data
        width = w
        height = h
        bytesPerPixel = 4
        channelCount = 4
    }

    /** Scales the pixels to newWidth x newHeight, taking the nearest source pixel (mode is unused). */
    fun resize(newWidth: Int, newHeight: Int, mode: Int) {
        val src = pixels ?: return
        if (newWidth == width && newHeight == height) return
        val bpp = bytesPerPixel
        val dst = ByteArray(newWidth * newHeight * bpp)
        for (y in 0 until newHeight) {
            val sy = (y.toLong() * height / newHeight).toInt()
            for (x in 0 until newWidth) {
                val sx = (x.toLong() * width / newWidth).toInt()
                System.arraycopy(src, (sy * width + sx) * bpp, dst, (y * newWidth + x) * bpp, bpp)
            }
        }
        pixels = dst
        width = newWidth
        height = newHeight
    }

    companion object {
        /** HEIF files carry an "ftyp" box at offset 4 with a heic, heix, hevc, heim, heis or mif1 brand. */
        @JvmStatic
        fun isHeifData(bytes: ByteArray): Boolean {
            if (bytes.size < 12) return false
            if (String(bytes, 4, 4, Charsets.US_ASCII) != "ftyp") return false
            return String(bytes, 8, 4, Charsets.US_ASCII) in setOf("heic", "heix", "hevc", "heim", "heis", "mif1")
        }
    }
}
