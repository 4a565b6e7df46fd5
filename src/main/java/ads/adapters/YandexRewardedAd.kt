/*
 * Loads and shows a Yandex rewarded ad behind AppOpenAdShower. load keeps the ad and sets the flag
 * that isReady reports. show needs a kept ad: it attaches a listener and then displays the ad. The
 * listener clears the ad and the flag once the ad is shown, dismissed or fails to show, and passes
 * each reward on wrapped in RewardWrapper.
 */
package ads.adapters

import android.app.Activity
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import ads.AppOpenAdShower
import ads.core.AdRequest as LoaderAdRequest
import adcore.RewardedAdCallback
import adcore.RewardedAdLoadCallback
import rs.core.severe
import platform.AppContext

internal class YandexRewardedAd(private val id: String) : AppOpenAdShower {
    /**
     * Built lazily on the first load, using the application context.
     */
    private val loader: Lazy<RewardedAdLoader> = lazy { RewardedAdLoader(AppContext.getContext()) }

    private val loader2: RewardedAdLoader
        get() = loader.value

    private lateinit var rewardedAdCallback: RewardedAdCallback

    private var rewardedAd: RewardedAd? = null

    /**
     * True from a successful load until the ad is shown, dismissed or fails to show; isReady
     * returns it.
     */
    private var loading: Boolean = false

    override fun isReady(): Boolean = loading

    override fun load(request: LoaderAdRequest, callback: RewardedAdLoadCallback) {
        // request.requestData must hold a Yandex AdRequest; any other type makes the cast throw
        // ClassCastException.
        val adRequest = request.requestData as AdRequest

        // A failure clears any ad kept from an earlier load.
        loader2.loadAd(adRequest, object : RewardedAdLoadListener {
            override fun onAdLoaded(rewarded: RewardedAd) {
                this@YandexRewardedAd.loading = true
                rewardedAd = rewarded
                callback.onRewardedAdLoaded()
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                this@YandexRewardedAd.loading = false
                rewardedAd = null
                severe("YandexRewardedAd.onAdFailedToLoad: " + "${error.description}, code=${error.code}")
                // Only the error code goes to the callback; the description is logged.
                callback.onRewardedAdFailedToLoad(error.code)
            }
        })
    }

    override fun show(activity: Activity, callback: RewardedAdCallback) {
        // Throws IllegalStateException when no ad is kept, as before a load succeeds or after
        // onAdShown.
        val rewardedAd = this.rewardedAd ?: throw IllegalStateException("Required value was null.")

        // Replaces the callback that the listener reads for every later event.
        this.rewardedAdCallback = callback

        rewardedAd.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {
                loading = false
                // Cleared as soon as the ad is shown, so a second show throws; later events still
                // reach the ad captured in this listener.
                this@YandexRewardedAd.rewardedAd = null

                this@YandexRewardedAd.rewardedAdCallback.onAdShown()
            }

            override fun onAdFailedToShow(adError: AdError) {
                loading = false
                rewardedAd.setAdEventListener(null)
                this@YandexRewardedAd.rewardedAd = null
                severe("YandexRewardedAd.onAdFailedToShow: " + adError.description)

                // A failure to show reaches the callback as a dismissal.
                this@YandexRewardedAd.rewardedAdCallback.onAdDismissed()
            }

            override fun onAdDismissed() {
                loading = false
                rewardedAd.setAdEventListener(null)
                this@YandexRewardedAd.rewardedAd = null

                this@YandexRewardedAd.rewardedAdCallback.onAdDismissed()
            }

            override fun onAdClicked() = Unit

            override fun onRewarded(reward: Reward) {
                // A reward leaves the kept ad and the flag as they are; only the shown,
                // failed-to-show and dismissed events clear them.
                val reward2 = RewardWrapper(reward)
                this@YandexRewardedAd.rewardedAdCallback.onRewarded(reward2)
            }

            override fun onAdImpression(impressionData: ImpressionData?) = Unit
        })

        // The listener is already attached, so events raised during display, including the reward,
        // are received.
        rewardedAd.show(activity)
    }

}
