package ads.adapters

import ads.NativeAd
import platform.App

/**
 * Only reads fields from the loaded banner. destroy does nothing here, and the view releases the
 * SDK ad.
 */
class MyTargetNativeAd(override val native: NativeWrapper) : NativeAd {
    override fun destroy() {
    }

    override fun getBody(): String? {
        return getBanner().d()
    }

    override fun getCallToAction(): String {
        return getBanner().c()
    }

    override fun getIcon(): NativeAd.NativeAdImage? {
        val imageData = getBanner().g()
        // An icon object is returned even when the image data is null. In that case getDrawable
        // gives null.
        return NativeAdIconImage(App.instance.context, imageData)
    }

    override fun getPrice(): String? {
        return null
    }

    override fun getRatingCount(): Int {
        return getBanner().k()
    }

    override fun getStarRating(): Double {
        // The banner's rating value is widened to a Double.
        return getBanner().i().toDouble()
    }

    override fun getAdvertiser(): String? {
        return null
    }

    override fun getHeadline(): String {
        return getBanner().j()
    }

    override fun getStore(): String {
        return getBanner().b()
    }

    fun getBanner(): d2.b_2 {
        return native.getBanner()
    }

    /**
     * Keeps the SDK ad, which is needed for register and destroy, together with its banner data.
     */
    class NativeWrapper(private val ad: c2.c_2, private val banner: d2.b_2) {
        fun getAd(): c2.c_2 {
            return ad
        }

        fun getBanner(): d2.b_2 {
            return banner
        }
    }
}
