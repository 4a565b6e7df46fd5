/*
 * Builds a native ad loader around one myTarget NativeAd created for a fixed slot id.
 * withNativeAdLoadedListener installs the SDK listener, withAdListener stores the lifecycle
 * listener, and the built AdLoader only starts a load and reports the loading flag. SDK callbacks
 * then wrap the loaded ad, hand it to the load callback, clear the flag and notify the AdListener.
 * Every AdLoader built here shares the same SDK object and flag.
 */
package ads.adapters

import ads.AdListener
import ads.core.AdLoader
import ads.core.AdLoaderBuilder
import ads.core.AdRequest
import android.content.Context
import com.my.target.common.models.IAdLoadingError
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner

class MyTargetNativeAdLoader(context: Context, slotId: Int) : AdLoaderBuilder {
    private var listener: AdListener? = null
    private var loading = false
    private val adLoader: NativeAd

    override fun withNativeAdLoadedListener(onLoadListener: (ads.NativeAd) -> Unit): AdLoaderBuilder {
        // Without this call no SDK listener is set, so loads finish unnoticed and loading stays
        // true.
        adLoader.setListener(NativeAdLoadListener(onLoadListener, this@MyTargetNativeAdLoader))
        return this
    }

    override fun withAdListener(adListener: AdListener): AdLoaderBuilder {
        listener = adListener
        return this
    }

    override fun build(): AdLoader {
        return object : AdLoader {
            override val isLoading: Boolean
                get() = loading

            /**
             * The request is not read.
             */
            override fun loadAd(request: AdRequest) {
                loading = true
                adLoader.load()
            }
        }
    }

    internal class NativeAdLoadListener(
        private val onLoadListener: (ads.NativeAd) -> Unit,
        private val loader: MyTargetNativeAdLoader
    ) : NativeAd.NativeAdListener {

        override fun onLoad(banner: NativePromoBanner, ad: NativeAd) {
            val nativeAd = MyTargetNativeAd(MyTargetNativeAd.NativeWrapper(ad, banner))
            // The ad is handed over before loading is cleared and before onAdLoaded, so the
            // consumer already holds it when the listener fires.
            onLoadListener(nativeAd)
            loader.loading = false
            loader.listener?.onAdLoaded()
        }

        override fun onNoAd(p0: IAdLoadingError, p1: NativeAd) {
            loader.loading = false
            loader.listener?.onAdFailedToLoad(p0.code, p0.message)
        }

        /**
         * One show event is reported both as opened and as an impression.
         */
        override fun onShow(ad: NativeAd) {
            loader.listener?.onAdOpened()
            loader.listener?.onAdImpression()
        }

        override fun onVideoPlay(ad: NativeAd) {
            // Not used
        }

        override fun onVideoPause(ad: NativeAd) {
            // Not used
        }

        override fun onVideoComplete(ad: NativeAd) {
            // Not used
        }

        override fun onClick(ad: NativeAd) {
            loader.listener?.onAdClicked()
        }
    }

    init {
        adLoader = NativeAd(slotId, context)
    }
}
