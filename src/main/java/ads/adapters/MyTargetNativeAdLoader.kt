package ads.adapters

import ads.core.AdListener
import ads.core.AdLoader
import ads.core.AdLoaderBuilder
import ads.core.AdRequest
import ads.core.NativeLoadListener
import android.content.Context

/**
 * One SDK loader per slot. It is a builder and also the source of the AdLoader that build returns.
 */
class MyTargetNativeAdLoader(context: Context, slotId: Int) : AdLoaderBuilder {
    private var listener: AdListener? = null
    private var loading = false
    private val adLoader: c2.c_2

    override fun forNativeAd(onLoadListener: NativeLoadListener): AdLoaderBuilder {
        // Every call registers a new callback on the same SDK loader.
        adLoader.u(NativeAdLoadListener(onLoadListener, this@MyTargetNativeAdLoader))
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

            override fun loadAd(request: AdRequest) {
                // The flag is cleared only by the loaded or failed callback. If neither fires,
                // isLoading stays true.
                loading = true
                adLoader.m()
            }
        }
    }

    internal class NativeAdLoadListener(
        private val onLoadListener: NativeLoadListener,
        private val loader: MyTargetNativeAdLoader
    ) : c2.c_2.c_3 {

        override fun a(banner: d2.b_2, ad: c2.c_2) {
            val nativeAd = MyTargetNativeAd(MyTargetNativeAd.NativeWrapper(ad, banner))
            onLoadListener.onNativeAdLoaded(nativeAd)
            // The loaded ad reaches onLoadListener before the general listener is told. The
            // loading flag is cleared in between.
            loader.loading = false
            loader.listener?.onAdLoaded()
        }

        override fun b(p0: Y1.b_2, p1: c2.c_2) {
            loader.loading = false
            // Every load failure is reported with error code 0.
            loader.listener?.onAdFailedToLoad(0, p0.message)
        }

        override fun d(ad: c2.c_2) {
            // This single SDK callback is forwarded as both opened and an impression.
            loader.listener?.onAdOpened()
            loader.listener?.onAdImpression()
        }

        override fun c(ad: c2.c_2) {
            // Not used
        }

        override fun k(ad: c2.c_2) {
            // Not used
        }

        override fun g(ad: c2.c_2) {
            // Not used
        }

        override fun i(ad: c2.c_2) {
            loader.listener?.onAdClicked()
        }
    }

    init {
        adLoader = c2.c_2(slotId, context)
    }
}
