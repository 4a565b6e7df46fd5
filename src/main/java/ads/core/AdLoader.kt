package ads.core

/** A native ad loader built by an AdLoaderBuilder; each loadAd requests one ad. */
interface AdLoader {
    fun loadAd(request: AdRequest)
}
