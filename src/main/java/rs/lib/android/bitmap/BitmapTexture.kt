/*
 * Holds texture pixels decoded from image bytes, decoding HEIF data itself through Android's
 * BitmapFactory and passing every other format to RsBitmap.load.
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import graphics.RsBitmap
import rs.core.RsError
import rs.core.severe

class BitmapTexture : RsBitmap {
	constructor(bytes: ByteArray?, w: Int, h: Int, pixelFormat: PixelFormat) : super() {
		pixels = bytes
		width = w
		height = h
		// Only grayscale is stored at one byte per pixel; every other format counts as four.
		bytesPerPixel = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
	}

	constructor() : this(null, 0, 0, PixelFormat.RGBA)

	@Throws(RsError::class)
	override fun load(bytes: ByteArray, maxTextureSize: Int) {
		try {
			if (RsBitmap.isHeifData(bytes)) {
				try {
					val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.count())
					// A null decode leaves pixels and size unchanged, and the method still returns
					// without trying the base loader.
					if (bitmap != null) {
						pixels = TextureUtil.bitmapToArgbBytes(bitmap)
						val channels = 0xFFFFFF
						TextureUtil.convert_argb_to_rgba(pixels, channels)
						width = bitmap.width
						height = bitmap.height
						channelCount = 4
						bytesPerPixel = 4
						bitmap.recycle()
					}

				} catch (e: IllegalArgumentException) {
					severe("BitmapFactory.decodeByteArray() failed on HIEF file data")
				}

				return
			}
			super.load(bytes, maxTextureSize)
		} catch (e: OutOfMemoryError) {
			throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
		}
	}

	enum class PixelFormat {
		GRAYSCALE, RGBA
	}
}
