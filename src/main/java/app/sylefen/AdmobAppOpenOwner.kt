/*
 * Shows a loaded app-open ad over an activity. When the ad is dismissed, it clears the held ad,
 * runs the caller's close action, starts loading the next ad and dispatches onAdClosed. If no ad
 * is loaded, nothing is shown and neither caller callback runs.
 */
package app.sylefen

import android.app.Activity
import adcore.AppOpenAdCallback
import ads.InterstitialShower
import yo.lib.mp.model.ad.AppOpenAdOwner

class AdmobAppOpenOwner(admobUnitId: String) : AppOpenAdOwner(admobUnitId) {
    fun showAd(activity: Activity, onClose: () -> Unit, onFailedToShow: () -> Unit) {
        val appOpenAd = checkNotNull(ad)
        val loaded = appOpenAd.isLoaded()
        log("showAd: loaded=$loaded")
        if (!loaded) {
            return
        }


        val callback = object : AppOpenAdCallback() {
            override fun onAdDismissed() {
                log("onAppOpenAdClosed")
                ad = null
                onClose()
                load()
                onAdClosed.dispatch()
            }

            override fun onAdShown() {
                log("onAppOpenAdOpened")
            }

            override fun onFailedToShow(errorCode: Int) {
                onFailedToShow()
            }
        }

        (ad as InterstitialShower).show(activity, callback);
    }
}
