package ads.core

/** A native ad loader built by an AdLoaderBuilder; each loadAd requests one ad. */
interface AdLoader {
    /** True from loadAd until the network reports the load's result. */
    val isLoading: Boolean

    fun loadAd(request: AdRequest)
}
