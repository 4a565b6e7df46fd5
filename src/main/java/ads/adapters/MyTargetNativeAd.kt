/*
 * Presents a myTarget native promo banner through the app's NativeAd2 interface, reading each
 * field straight from the banner held in a NativeWrapper. The wrapper also keeps the SDK NativeAd,
 * which views reach through getExtras to register and unregister themselves. Price and headline
 * are always null.
 */
package ads.adapters

import ads.NativeAd2
import com.my.target.nativeads.banners.NativePromoBanner
import platform.AppContext

class MyTargetNativeAd(val native: NativeWrapper) : NativeAd2 {
    override fun destroy() {
    }

    override fun getBody(): String? {
        return getBanner().description
    }

    override fun getCallToAction(): String {
        return getBanner().ctaText
    }

    override fun getIcon(): NativeAd2.NativeAdImage? {
        val imageData = getBanner().icon
        // A null icon still yields an image object, whose getDrawable then returns null.
        return NativeAdIconImage(AppContext.getContext(), imageData)
    }

    override fun getPrice(): String? {
        return null
    }

    override fun getStarRating2(): Int {
        return getBanner().votes
    }

    override fun getRating(): Double {
        return getBanner().rating.toDouble()
    }

    override fun getHeadline2(): String? {
        return null
    }

    override fun getAdvertiser2(): String {
        return getBanner().title
    }

    override fun getStore(): String {
        return getBanner().domain
    }

    override fun getExtras(): NativeWrapper = native

    fun getBanner(): NativePromoBanner {
        return native.getBanner()
    }

    /**
     * Pairs the loaded SDK ad with its banner: the banner holds the content, the ad is what views
     * register with.
     */
    class NativeWrapper(private val ad: com.my.target.nativeads.NativeAd, private val banner: NativePromoBanner) {
        fun getAd(): com.my.target.nativeads.NativeAd {
            return ad
        }

        fun getBanner(): NativePromoBanner {
            return banner
        }
    }
}
