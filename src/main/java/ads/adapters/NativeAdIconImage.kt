/*
 * Turns an optional myTarget ImageData into a BitmapDrawable, returning null when there is no
 * image data or it holds no bitmap.
 */
package ads.adapters

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import ads.NativeAd2
import com.my.target.common.models.ImageData

class NativeAdIconImage(private val context: Context, private val imageSource: ImageData?) : NativeAd2.NativeAdImage {

    override fun getDrawable(): Drawable? {
        val source = imageSource
        if (source != null) {
            val bitmap = source.bitmap
            if (bitmap != null) {
                return BitmapDrawable(context.resources, bitmap)
            }
        }
        return null
    }
}
