/*
 * Collects a loaded-ad listener and an AdListener on one Google AdLoader.Builder, each wrapped so
 * Google's types reach the model as its own. build then makes a Google loader and returns a thin
 * AdLoader over it.
 */
package ads.adapters

import ads.AdListener
import ads.NativeAd
import ads.core.AdLoader
import ads.core.AdLoaderBuilder
import ads.core.AdRequest
import android.content.Context
import com.google.android.gms.ads.LoadAdError

/** Sets up an AdMob native ad loader; the loaded ad reaches the listener as a GoogleNativeAd. */
class GoogleNativeAdLoader(context: Context, unitId: String) : AdLoaderBuilder {
    private val builder = com.google.android.gms.ads.AdLoader.Builder(context, unitId)

    override fun withNativeAdLoadedListener(listener: (NativeAd) -> Unit): AdLoaderBuilder {
        // Each Google native ad reaches the listener wrapped in a GoogleNativeAd; returning this
        // lets the calls chain.
        builder.forNativeAd { listener(GoogleNativeAd(it)) }
        return this
    }

    override fun withAdListener(listener: AdListener): AdLoaderBuilder {
        builder.withAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() = listener.onAdLoaded()

            override fun onAdFailedToLoad(loadAdError: LoadAdError) = listener.onAdFailedToLoad(loadAdError.code, loadAdError.message)

            override fun onAdClicked() = listener.onAdClicked()

            override fun onAdOpened() = listener.onAdOpened()

            override fun onAdClosed() = listener.onAdClosed()

            override fun onAdImpression() = listener.onAdImpression()
        })
        return this
    }

    override fun build(): AdLoader {
        // Each build call makes a new Google loader from the builder's settings so far.
        val loader = builder.build()
        return object : AdLoader {
            override val isLoading: Boolean
                get() = loader.isLoading

            override fun loadAd(request: AdRequest) {
                loader.loadAd(request.requestData as com.google.android.gms.ads.AdRequest)
            }
        }
    }
}
