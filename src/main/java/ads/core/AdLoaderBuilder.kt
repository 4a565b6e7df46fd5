package ads.core

import ads.AdListener
import ads.NativeAd

/**
 * Sets up a native ad loader of one network: the listener that receives the loaded ad, and the
 * AdListener that hears failures, clicks and closing; build() gives the loader.
 */
interface AdLoaderBuilder {
    fun withNativeAdLoadedListener(listener: (NativeAd) -> Unit): AdLoaderBuilder

    fun withAdListener(listener: AdListener): AdLoaderBuilder

    fun build(): AdLoader
}
