/*
 * Loads and shows one Yandex app-open ad at a time behind InterstitialShower. load keeps the ad
 * and its load time on success. show needs a kept ad: it attaches an event listener and then
 * displays the ad, and that listener clears the ad and the loaded flag once the ad is shown,
 * dismissed or fails to show. isExpired measures the age of the load against a four-hour window.
 */
package ads.adapters

import android.app.Activity
import ads.InterstitialShower
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import ads.AdLoadCallback
import ads.core.AdRequest as LoaderAdRequest
import adcore.AppOpenAdCallback
import rs.core.severe
import time.Clock
import platform.AppContext

internal class YandexAppOpenAd(private val id: String): InterstitialShower {
    /**
     * Built lazily on the first load, so the SDK loader exists only once an ad is requested; it
     * uses the application context.
     */
    private val loader: Lazy<AppOpenAdLoader> = lazy { AppOpenAdLoader(AppContext.getContext()) }

    private val loader2: AppOpenAdLoader
        get() = loader.value

    private lateinit var appOpenAdCallback: AppOpenAdCallback

    private var appOpenAd: AppOpenAd? = null

    /**
     * Zero until the first successful load, then set from Clock.now() in onAdLoaded.
     */
    private var loadTimeMillis: Long = 0L

    /**
     * True only from a successful load until the shown, failed-to-show or dismissed event.
     */
    private var loaded: Boolean = false

    override fun isLoaded(): Boolean = loaded

    /**
     * request.requestData must hold a Yandex AdRequest; any other type makes the cast throw
     * ClassCastException.
     */
    override fun load(request: LoaderAdRequest, callback: AdLoadCallback) {
        val adRequest = request.requestData as AdRequest

        // Each result replaces the kept ad; a failure also clears any ad kept from an earlier
        // load.
        loader2.loadAd(adRequest, object : AppOpenAdLoadListener {
            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                this@YandexAppOpenAd.loaded = true
                this@YandexAppOpenAd.appOpenAd = appOpenAd
                // Read by isExpired: an ad loaded at time t becomes expired once now exceeds t +
                // 14,400,000 ms.
                loadTimeMillis = Clock.now()
                callback.onAdLoaded()
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                loaded = false
                appOpenAd = null
                severe("YandexAppOpenAd.onAdFailedToLoad: " + "${error.description}, code=${error.code}")
                // Only the SDK error code is passed on; the description goes to the log.
                callback.onAdFailedToLoad(error.code)
            }
        })
    }

    override fun isExpired(): Boolean {
        // When the stored load time is unset, the ad counts as expired without reading the
        // clock.
        if (Clock.isNaN(loadTimeMillis)) {
            return true
        }

        val now = Clock.now()
        // A loaded ad is treated as stale four hours after loading
        val timeout = 4 * 60 * 60 * 1000L
        // Strictly greater: an ad that is exactly 14,400,000 ms old is not yet expired.
        return now - loadTimeMillis > timeout
    }

    override fun show(activity: Activity, callback: AppOpenAdCallback) {
        // Calling show before a successful load, or after onAdShown has cleared the ad, throws
        // IllegalStateException.
        val appOpenAd = this.appOpenAd ?: throw IllegalStateException("Required value was null.")

        // Kept in a lateinit field that the listener reads; each show call replaces it.
        this.appOpenAdCallback = callback

        appOpenAd.setAdEventListener(object : AppOpenAdEventListener {
            override fun onAdShown() {
                loaded = false
                // Cleared as soon as the ad is shown, so a second show throws; later events still
                // reach the ad captured in this listener.
                this@YandexAppOpenAd.appOpenAd = null

                this@YandexAppOpenAd.appOpenAdCallback.onAdShown()
            }

            override fun onAdFailedToShow(adError: AdError) {
                loaded = false
                appOpenAd.setAdEventListener(null)
                this@YandexAppOpenAd.appOpenAd = null
                severe("YandexAppOpenAd.onAdFailedToShow: " + adError.description)

                // A failure to show reaches the callback as a dismissal, so the caller takes the
                // same path in both cases.
                this@YandexAppOpenAd.appOpenAdCallback.onAdDismissed()
            }

            override fun onAdDismissed() {
                loaded = false
                // Detaching the listener stops further SDK events from reaching this object after
                // the ad has closed.
                appOpenAd.setAdEventListener(null)
                this@YandexAppOpenAd.appOpenAd = null

                this@YandexAppOpenAd.appOpenAdCallback.onAdDismissed()
            }

            override fun onAdClicked() = Unit

            override fun onAdImpression(impressionData: ImpressionData?) = Unit
        })

        // The listener is attached before show, so events raised during display are already
        // received.
        appOpenAd.show(activity)
    }
}
