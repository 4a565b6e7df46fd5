package ads.adapters

import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdAssets
import ads.NativeAd2
import platform.ContextProvider

internal class NativeAdWrapper2(private val native: NativeAd) : NativeAd2 {
    /**
     * Every property reads the wrapped ad's assets on each access; nothing is cached.
     */
    override val rating: Double?
        get() {
            // A missing rating gives NaN, not null.
            val rating = adAssets2.rating ?: return Double.NaN
            return rating.toDouble()
        }

    override val advertiser2: String?
        get() = adAssets2.title
    
    override val body: String?
        get() = adAssets2.body

    override val icon: NativeAd2.NativeAdImage
        get() = NativeAdImageWrapper(ContextProvider.getContext(), adAssets2.icon)

    override val callToAction: String?
        get() = adAssets2.callToAction

    override fun destroy() = Unit

    override val price: String?
        get() = null

    override val store: String?
        get() = adAssets2.age

    override val headline2: String?
        get() = null

    override val starRating2: Int
        get() {
            // The review count arrives as text: "12" gives 12, while a missing or non-numeric
            // value gives 0.
            return adAssets2.reviewCount?.toIntOrNull() ?: 0
        }

    val adAssets2: NativeAdAssets
        get() = extras.adAssets

    override val extras: NativeAd
        get() = native
}
