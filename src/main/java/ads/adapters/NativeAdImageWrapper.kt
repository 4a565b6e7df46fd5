/*
 * Adapts a Yandex NativeAdImage, which may be null, to NativeAd2.NativeAdImage and exposes only
 * its drawable.
 */
package ads.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import com.yandex.mobile.ads.nativeads.NativeAdImage
import ads.NativeAd2

internal class NativeAdImageWrapper(private val context: Context,
                                    private val image: NativeAdImage?): NativeAd2.NativeAdImage {
    override fun getDrawable(): Drawable? {
            // A null image gives a null drawable, and the stored context is not read here.
            return image?.drawable
        }
}
