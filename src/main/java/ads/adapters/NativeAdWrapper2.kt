/*
 * Exposes a Yandex NativeAd's assets through NativeAd2 and reads them again from the ad on every
 * call through adAssets2. Fields with no matching SDK asset return null or fixed defaults.
 */
package ads.adapters

import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdAssets
import ads.NativeAd2
import platform.AppContext

internal class NativeAdWrapper2(private val native: NativeAd) : NativeAd2 {
    override fun getRating(): Double? {
            // A missing rating returns NaN rather than null.
            val rating = adAssets2.rating ?: return Double.NaN
            return rating.toDouble()
        }

    override fun getAdvertiser2(): String? = adAssets2.title
    
    override fun getBody(): String? = adAssets2.body

    override fun getIcon(): NativeAd2.NativeAdImage = NativeAdImageWrapper(AppContext.getContext(), adAssets2.icon)

    override fun getCallToAction(): String? = adAssets2.callToAction

    override fun destroy() = Unit

    override fun getPrice(): String? = null

    override fun getStore(): String? = adAssets2.age

    override fun getHeadline2(): String? = null

    override fun getStarRating2(): Int {
            // Parses reviewCount as an Int; a null value, or text that is not a whole number,
            // gives 0.
            return adAssets2.reviewCount?.toIntOrNull() ?: 0
        }

    /**
     * A getter, not a stored value: each access asks the wrapped ad for its assets again.
     */
    val adAssets2: NativeAdAssets
        get() = getExtras().adAssets

    override fun getExtras(): NativeAd = native
}
