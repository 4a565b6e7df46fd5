package ads.adapters

import ads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner
import platform.App

/**
 * Only reads fields from the loaded banner. destroy does nothing here, and the view releases the
 * SDK ad.
 */
class MyTargetNativeAd(override val native: NativeWrapper) : NativeAd {
    override fun destroy() {
    }

    override fun getBody(): String? {
        return getBanner().description
    }

    override fun getCallToAction(): String {
        return getBanner().ctaText
    }

    override fun getIcon(): NativeAd.NativeAdImage? {
        val imageData = getBanner().icon
        // An icon object is returned even when the image data is null. In that case getDrawable
        // gives null.
        return NativeAdIconImage(App.instance.context, imageData)
    }

    override fun getPrice(): String? {
        return null
    }

    override fun getRatingCount(): Int {
        return getBanner().votes
    }

    override fun getStarRating(): Double {
        // The banner's rating value is widened to a Double.
        return getBanner().rating.toDouble()
    }

    override fun getAdvertiser(): String? {
        return null
    }

    override fun getHeadline(): String {
        return getBanner().title
    }

    override fun getStore(): String {
        return getBanner().domain
    }

    fun getBanner(): NativePromoBanner {
        return native.getBanner()
    }

    /**
     * Keeps the SDK ad, which is needed for register and destroy, together with its banner data.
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
