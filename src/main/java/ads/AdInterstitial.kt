package ads

import ads.core.AdRequest

/**
 * One interstitial unit of a network: loadAd requests an ad, the listener hears the load result
 * and the closing; isLoaded holds while a loaded ad waits to be shown.
 */
interface AdInterstitial {
    val isLoaded: Boolean

    val isLoading: Boolean

    fun setListener(listener: AdListener?)

    fun loadAd(request: AdRequest)
}
