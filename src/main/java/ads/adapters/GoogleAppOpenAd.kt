/*
 * Loads and shows one AdMob app-open ad. load keeps the loaded ad and its load time, and isLoaded
 * and isExpired judge them. show hands the ad to an activity and drops it once it is shown,
 * dismissed or fails to show, so showing again needs a new load.
 */
package ads.adapters

import ads.AdLoadCallback
import ads.InterstitialShower
import ads.core.AdRequest
import adcore.AppOpenAdCallback
import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import platform.AppContext
import time.Clock

/** An AdMob app-open ad; a loaded ad is treated as stale four hours after loading. */
class GoogleAppOpenAd(private val unitId: String) : InterstitialShower {
    private var appOpenAd: AppOpenAd? = null
    private var loadTimeMillis = 0L

    override fun isLoaded(): Boolean = appOpenAd != null

    override fun isExpired(): Boolean {
        if (Clock.isNaN(loadTimeMillis)) return true
        // 4 × 60 × 60 × 1000 = 14,400,000 ms: an ad loaded at time t counts as expired from t +
        // 14,400,001 ms on.
        return Clock.now() - loadTimeMillis > 4 * 60 * 60 * 1000L
    }

    override fun load(request: AdRequest, callback: AdLoadCallback) {
        // requestData must be a Google AdRequest, as AdMob's request builder makes; another
        // network's request fails this cast.
        val adRequest = request.requestData as com.google.android.gms.ads.AdRequest
        AppOpenAd.load(AppContext.getContext(), unitId, adRequest, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                this@GoogleAppOpenAd.appOpenAd = appOpenAd
                loadTimeMillis = Clock.now()
                callback.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // A failed load also drops an earlier ad, so isLoaded turns false.
                appOpenAd = null
                callback.onAdFailedToLoad(loadAdError.code)
            }
        })
    }

    override fun show(activity: Activity, callbacks: AppOpenAdCallback) {
        // show needs a loaded ad: with none, checkNotNull throws IllegalStateException.
        val ad = checkNotNull(appOpenAd)
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                appOpenAd = null
                callbacks.onAdShown()
            }

            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                callbacks.onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                callbacks.onFailedToShow(adError.code)
            }
        })
        ad.show(activity)
    }
}
