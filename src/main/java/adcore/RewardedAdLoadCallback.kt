package adcore

/** The result of a rewarded ad load; errorCode is the network's code (3 is no fill). */
interface RewardedAdLoadCallback {
    fun onRewardedAdLoaded()

    fun onRewardedAdFailedToLoad(errorCode: Int)
}
