package adcore

/** Events of a rewarded ad while it is shown, and the reward it grants; each has an empty default. */
abstract class RewardedAdCallback {
    open fun onAdShown() {}

    open fun onAdDismissed() {}

    open fun onFailedToShow(errorCode: Int) {}

    open fun onRewarded(reward: RewardContent) {}
}
