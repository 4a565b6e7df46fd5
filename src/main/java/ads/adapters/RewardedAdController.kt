/*
 * Loads and shows one Google rewarded ad for a fixed ad unit. On success, load stores the ad and
 * sets isReady, and on failure it clears both. show requires a loaded ad and installs full-screen
 * callbacks that clear the stored ad on dismiss, on a failed show, or once it is shown. It also
 * forwards earned rewards wrapped in GoogleRewardWrapper.
 */
package ads.adapters

import ads.AppOpenAdShower
import adcore.RewardedAdLoadCallback as LoaderCallback
import adcore.RewardedAdCallback
import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import platform.AppContext
import rs.core.severe

class RewardedAdController(private val adUnitId: String) : AppOpenAdShower {
    /**
     * Mirrors whether rewardedAd holds a loaded ad, because every callback sets the two together.
     */
    private var isReady: Boolean = false

    override fun isReady(): Boolean = isReady
    private var rewardedAd: RewardedAd? = null

    override fun load(adRequest: ads.core.AdRequest, callback: LoaderCallback) {
        // requestData must be a Google AdRequest, as produced by AdRequestBuilderWrapper, and any
        // other type fails the cast.
        RewardedAd.load(AppContext.getContext(), adUnitId, adRequest.requestData as AdRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                isReady = true
                rewardedAd = ad
                callback.onRewardedAdLoaded()
            }

            // isReady is reset here, so a failed reload after a successful load reports not ready.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                isReady = false
                rewardedAd = null
                callback.onRewardedAdFailedToLoad(loadAdError.code)
            }
        })
    }

    override fun show(activity: Activity, callback: RewardedAdCallback) {
        // Calling show before a successful load, or again after the ad was shown, throws here.
        val ad = rewardedAd ?: throw IllegalStateException("Required value was null.")
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                isReady = false
                rewardedAd = null
                callback.onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                severe( "onAdFailedToShowFullScreenContent(), adError=$adError")
                isReady = false
                rewardedAd = null
                callback.onFailedToShow(adError.code)
            }

            // The ad is dropped as soon as it appears, so a second show fails even before
            // dismissal.
            override fun onAdShowedFullScreenContent() {
                isReady = false
                rewardedAd = null
                Bundle()
                callback.onAdShown()
            }
        }
        // Rewards come through this listener rather than the full-screen callback, so onRewarded
        // is reported separately from onAdShown and onAdDismissed.
        val onUserEarnedRewardListener = OnUserEarnedRewardListener { rewardItem -> notifyReward(callback, rewardItem) }
        ad.show(activity, onUserEarnedRewardListener)
    }

    private fun notifyReward(callback: RewardedAdCallback, rewardItem: RewardItem) {
        val rewardData = Bundle()
        callback.onRewarded(GoogleRewardWrapper(rewardItem))
    }
}
