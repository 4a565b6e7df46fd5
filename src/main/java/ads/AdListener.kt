package ads

/**
 * Events of one ad (banner, native or interstitial) as its network reports them; every event has
 * an empty default, so a listener overrides only the events it handles.
 */
interface AdListener {
    fun onAdLoaded() {}

    /** errorCode is the network's code (3 is no fill for most networks); message is for the log. */
    fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}

    fun onAdClicked() {}

    fun onAdOpened() {}

    fun onAdClosed() {}

    fun onAdImpression() {}

    fun onAdLeftApplication() {}
}
