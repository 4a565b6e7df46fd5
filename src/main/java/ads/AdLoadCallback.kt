package ads

/** The result of an app-open ad load; errorCode is the network's code (3 is no fill). */
interface AdLoadCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(errorCode: Int)
}
