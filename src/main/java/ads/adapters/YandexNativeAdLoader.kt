/*
 * Builds a Yandex native ad loader behind AdLoaderBuilder. The builder methods store the
 * listeners, and build returns an AdLoader that shares this object's SDK loader, listeners and
 * loading flag. On success the Yandex ad is wrapped in NativeAdWrapper2 and handed to the load
 * listener, and its click and impression events then go to the ad listener through
 * NativeAdEventForwarder.
 */
package ads.adapters

import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import ads.AdListener
import ads.core.AdLoader
import ads.core.AdLoaderBuilder
import ads.core.AdRequest as LoaderAdRequest

internal class YandexNativeAdLoader(private val context: Context,
                                    private val unitId: String): AdLoaderBuilder {
    /**
     * One SDK loader serves every AdLoader that build returns.
     */
    private val loader = NativeAdLoader(context)

    private var adListener: AdListener? = null

    private var loadListener: ((ads.NativeAd) -> Unit)? = null

    /**
     * Shared by every built loader: loadAd sets it and either load callback clears it.
     */
    private var loading: Boolean = false

    /**
     * Returns this for chaining; a second call replaces the earlier listener.
     */
    override fun withNativeAdLoadedListener(onLoadListener: (ads.NativeAd) -> Unit): AdLoaderBuilder {
        this.loadListener = onLoadListener
        return this
    }

    override fun withAdListener(adListener: AdListener): AdLoaderBuilder {
        this.adListener = adListener
        return this
    }

    override fun build(): AdLoader {
        return object : AdLoader {
            override fun loadAd(request: LoaderAdRequest) {
                loading = true

                // requestData must hold a Yandex AdRequest, or the cast throws ClassCastException.
                val adRequest = request.requestData as AdRequest
                loader.loadAd(adRequest, createLoadCallback())
            }

            override val isLoading: Boolean
                get() = loading
        }
    }

    private fun createLoadCallback(): NativeAdLoadListener {
        return object : NativeAdLoadListener {
            override fun onAdLoaded(nativeAd: NativeAd) {
                val nativeAd2 = NativeAdWrapper2(nativeAd)

                // The load listener gets the ad before loading is cleared and before the ad
                // listener hears onAdLoaded.
                loadListener?.invoke(nativeAd2)

                loading = false

                adListener?.onAdLoaded()
                // Attached after onAdLoaded has been reported; the forwarder reads adListener when
                // each event arrives, so a listener replaced later still receives clicks and
                // impressions.
                nativeAd.setNativeAdEventListener(NativeAdEventForwarder(this@YandexNativeAdLoader))
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                loading = false
                // The error code goes out with the description.
                adListener?.onAdFailedToLoad(error.code, error.description)
            }
        }
    }

    /**
     * Reads the owner's adListener at each event instead of capturing it when created.
     */
    class NativeAdEventForwarder(private val owner: YandexNativeAdLoader): NativeAdEventListener {
        override fun onAdClicked() {
            owner.adListener?.onAdClicked()
        }

        override fun onImpression(impressionData: ImpressionData?) {
            // An SDK impression is passed on as onAdImpression.
            owner.adListener?.onAdImpression()
        }
    }
}
