/*
 * Shows a ready rewarded ad and reports the outcome through isRewarded and the onRewarded and
 * onAdClosed signals. isRewarded is reset before the readiness check, so it stays false when
 * nothing is shown, and only onRewarded sets it to true. On dismissal the held ad is cleared and
 * load() starts fetching the next one before onAdClosed fires.
 */
package app.sylefen

import android.app.Activity
import ads.AppOpenAdShower
import adcore.RewardContent
import adcore.RewardedAdCallback
import yo.lib.mp.model.ad.RewardedVideoOwner

class AdmobRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {
    fun showAd(activity: Activity) {
        isRewarded = false
        val ad = checkNotNull(rewardedAd)
        val loaded = ad.isReady()
        log("showAd: loaded=$loaded")
        if (!loaded) {
            return
        }


        val callback = object : RewardedAdCallback() {
            override fun onAdDismissed() {
                log("onRewardedVideoAdClosed")
                rewardedAd = null
                load()
                onAdClosed.dispatch(null)
            }

            override fun onFailedToShow(errorCode: Int) {
                log("onRewardedAdFailedToShow()")
            }

            override fun onAdShown() {
                log("onRewardedVideoAdOpened")
            }

            override fun onRewarded(reward: RewardContent) {
                log("onRewarded")
                isRewarded = true
                onRewarded.dispatch(null)
            }

        }

        (rewardedAd as AppOpenAdShower).show(activity, callback);
    }
}
