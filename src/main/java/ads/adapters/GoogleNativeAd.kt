package ads.adapters

import ads.NativeAd2
import android.graphics.drawable.Drawable
import com.google.android.gms.ads.nativead.NativeAd

/**
 * An AdMob native ad read by the native ad views: the headline is given as advertiser2 and the
 * advertiser as headline2, the fields the views show them in; AdMob gives no rating count.
 */
class GoogleNativeAd(private val native: NativeAd) : NativeAd2 {
    override fun destroy() = native.destroy()

    override fun getStarRating2(): Int = 0

    override fun getExtras(): NativeAd = native

    override fun getAdvertiser2(): String? = native.headline

    override fun getHeadline2(): String? = native.advertiser

    override fun getStore(): String? = native.store

    override fun getBody(): String? = native.body

    override fun getCallToAction(): String? = native.callToAction

    override fun getPrice(): String? = native.price

    override fun getRating(): Double? = native.starRating

    override fun getIcon(): NativeAd2.NativeAdImage? {
        val icon = native.icon ?: return null
        return object : NativeAd2.NativeAdImage {
            override fun getDrawable(): Drawable? = icon.drawable
        }
    }
}
