/*
 * Loads and shows one myTarget rewarded ad for a slot id. Each load creates a fresh SDK RewardedAd
 * whose listener sets adLoaded and keeps the ad on success, and clears both on failure, display or
 * dismissal. show needs a completed load: it stores the show callback that later display, dismiss
 * and reward events go to, then asks the SDK to show.
 */
package ads.adapters

import ads.AppOpenAdShower
import ads.core.AdRequest
import adcore.RewardedAdLoadCallback
import adcore.RewardedAdCallback
import android.app.Activity
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError
import platform.AppContext

class MyTargetRewardedAd(private val slotId: Int) : AppOpenAdShower {
    private var adLoaded = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Assigned in show before the SDK is asked to show, which the display, dismiss and reward
     * events rely on.
     */
    private lateinit var rewardedCallback: RewardedAdCallback

    override fun isReady(): Boolean {
        return adLoaded
    }

    override fun load(request: AdRequest, callback: RewardedAdLoadCallback) {
        val newRewardedAd = RewardedAd(slotId, AppContext.getContext())
        val rewardedListener = object : RewardedAd.RewardedAdListener {
            override fun onClick(ad: RewardedAd) {
                // Not used
            }

            override fun onDisplay(ad: RewardedAd) {
                // Cleared on display, so isReady turns false as soon as the ad is on screen and a
                // new load is needed.
                adLoaded = false
                rewardedAd = null
                rewardedCallback.onAdShown()
            }

            override fun onDismiss(ad: RewardedAd) {
                adLoaded = false
                rewardedAd = null
                rewardedCallback.onAdDismissed()
            }

            override fun onReward(reward: Reward, ad: RewardedAd) {
                val myTargetReward = MyTargetReward(reward)
                rewardedCallback.onRewarded(myTargetReward)
            }

            override fun onLoad(ad: RewardedAd) {
                adLoaded = true
                rewardedAd = ad
                callback.onRewardedAdLoaded()
            }

            override fun onNoAd(p0: IAdLoadingError, p1: RewardedAd) {
                adLoaded = false
                rewardedAd = null
                // The failure callback resets adLoaded, so an earlier loaded value does not
                // remain.
                callback.onRewardedAdFailedToLoad(p0.code)
            }
        }
        newRewardedAd.setListener(rewardedListener)
        newRewardedAd.load()
    }

    override fun show(activity: Activity, callback: RewardedAdCallback) {
        // Throws IllegalStateException when called before onLoad or after the ad was displayed.
        val currentRewardedAd = rewardedAd ?: throw IllegalStateException("Required value was null.")
        rewardedCallback = callback
        currentRewardedAd.show()
    }
}
