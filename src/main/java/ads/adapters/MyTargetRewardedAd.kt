package ads.adapters

import ads.AppOpenAdShower
import ads.core.AdRequest
import ads.core.RewardedCallback
import ads.core.RewardedLoaderCallback
import android.app.Activity
import platform.App

class MyTargetRewardedAd(private val slotId: Int) : AppOpenAdShower {
    private var adLoaded = false
    private var rewardedAd: V1.g_2? = null
    private lateinit var rewardedCallback: RewardedCallback

    override fun isLoaded(): Boolean {
        return adLoaded
    }

    override fun load(request: AdRequest, callback: RewardedLoaderCallback) {
        // Each load makes a fresh SDK ad. The ad becomes usable only once the loaded callback
        // fires.
        val newRewardedAd = V1.g_2(slotId, App.instance.context)
        val rewardedListener = object : V1.g_2.b_2 {
            override fun e(ad: V1.g_2) {
                // Not used
            }

            // Shown and dismissed both clear the ad, so a shown ad has to be loaded again.
            override fun d(ad: V1.g_2) {
                adLoaded = false
                rewardedAd = null
                // rewardedCallback is set in show. A callback arriving before show throws
                // UninitializedPropertyAccessException.
                rewardedCallback.onAdShown()
            }

            override fun c(ad: V1.g_2) {
                adLoaded = false
                rewardedAd = null
                rewardedCallback.onAdDismissed()
            }

            override fun b(reward: V1.f_2, ad: V1.g_2) {
                val myTargetReward = MyTargetReward(reward)
                rewardedCallback.onUserEarnedReward(myTargetReward)
            }

            override fun f(ad: V1.g_2) {
                adLoaded = true
                rewardedAd = ad
                callback.onRewardedAdLoaded()
            }

            override fun a(p0: Y1.b_2, p1: V1.g_2) {
                rewardedAd = null
                // The failure callback does not reset adLoaded, so an earlier loaded value can
                // remain.
                callback.onRewardedAdFailedToLoad(p0.code)
            }
        }
        newRewardedAd.n(rewardedListener)
        newRewardedAd.h()
    }

    override fun show(activity: Activity, callback: RewardedCallback) {
        // show throws unless a load has finished successfully.
        val currentRewardedAd = rewardedAd ?: throw IllegalStateException("Required value was null.")
        // The callback is set before showing, so that the shown, dismissed and reward callbacks
        // can reach it.
        rewardedCallback = callback
        currentRewardedAd.k()
    }
}
