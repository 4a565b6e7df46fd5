package rs.lib.android.bitmap

import android.graphics.Bitmap
import rs.core.analyticsAssert
import rs.core.p

object TextureUtil {
	external fun convert_argb_to_rgba(data: ByteArray?, threshold: Int)
	private var grayChannels = 1
	private var rgbaChannels = 2

	@JvmStatic
	fun createTexture(bitmap: Bitmap, name: String, channels: Int): BitmapTexture {
		// Bytes come out in A, R, G, B order per pixel, then are handed to native conversion with
		// channels as its second argument.
		val bytes = bitmapToArgbBytes(bitmap)
        val t = System.currentTimeMillis()
        convert_argb_to_rgba(bytes, channels)
        // Elapsed time in seconds; only conversions slower than half a second are logged and
        // reported, with whole seconds (e.g. 1.7s reports 1.0).
        val dt = (System.currentTimeMillis() - t) / 1000f
        if (dt.toDouble() > 0.5) {
            p("convertARGB_8888toRGBA_8888(), width=" + bitmap.width + ", height=" + bitmap.height + ", " + dt + "s")
            analyticsAssert("argb-rgba pause", java.lang.Double.toString(Math.floor(dt.toDouble())))
        }

		val result = BitmapTexture(bytes, bitmap.width, bitmap.height, BitmapTexture.PixelFormat.RGBA)
		return result
	}

	/**
	 * Reads packed ARGB ints and writes four bytes per pixel as A, R, G, B; a 2x2 bitmap yields 16
	 * bytes.
	 */
	fun bitmapToArgbBytes(bitmap: Bitmap): ByteArray {
		val w = bitmap.width
		val h = bitmap.height
		val itemCount = w * h
		val pixels = IntArray(itemCount)
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
		val bytes = ByteArray(itemCount * 4)

		for (i in 0 until itemCount) {
			val j = i * 4
			// Unsigned so the shift of the alpha byte fills with zeros.
			val argb = pixels[i].toUInt()
			bytes[j] = ((argb shr 24) and 0xff.toUInt()).toByte()
			bytes[j + 1] = ((argb shr 16) and 0xff.toUInt()).toByte()
			bytes[j + 2] = ((argb shr 8) and 0xff.toUInt()).toByte()
			bytes[j + 3] = (argb and 0xff.toUInt()).toByte()
		}
		return bytes
	}
}
