/*
 * Decides when to show a full-screen interstitial. requestShow marks a request as pending and
 * calls update. After start, update also runs on window start and stop, native window open and
 * close, license changes and finished ad loads. update shows only when the pending request passes
 * many license, platform, window and launch-count gates. The first few passing requests only
 * preload the native splash ad, and a timeout timer enforces a gap between shows. show chooses
 * between the loaded native ad and an in-house paid feature offer. dispose removes the listeners
 * added by init and start.
 */
package yo.app.view.ads

import app.ui2.MainFragment
import ads.AdLoadResult
import analytics.Analytics
import debug.DebugFlags
import i18n.Localizer
import platform.Platform
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.log
import time.Timer
import app.startup.AndroidWindow
import app.preload.AppWindow
import yo.core.options.AdOptions
import yo.core.options.AppPrefs
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions
import kotlin.random.Random

class PopupAdController(win: AppWindow) {

    /**
     * Number of passing requests still to be swallowed; each one starts a preload instead of a
     * show.
     */
    private var skipCountdown: Long = 0
    private var firstSkipCountdown: Long = 0
    /**
     * Its running state is the cool-down between interstitials; set to null by dispose.
     */
    private var timeoutTimer: Timer?
    private var interstitialCounter = 0
    private var minimalLaunchCount: Long = 10
    private var isDisposing = false
    /**
     * Set by requestShow and cleared only when update's gates pass, whether or not that pass ends
     * in a show.
     */
    private var isShowRequested = false
    var win: AppWindow
    /**
     * True while the native ad dialog is open; it blocks further shows until the dialog's close
     * callback clears it.
     */
    var isVisible = false
        private set

    // Ticks are ignored, only the running state of the timer matters
    private val tickWait = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
        }
    }

    /**
     * Opens a native paid feature offer that cannot be closed early. The main fragment is notified
     * before it opens and again when it finishes, after which callback runs. The casts require an
     * AndroidWindow whose fragment is a MainFragment.
     */
    private fun openPaidFeatureOffer(
        groupId: String,
        productId: String?,
        productGroup: String,
        offerKind: Int,
        callback: Runnable?
    ) {
        val awin = win as AndroidWindow
        val client = win.nativeUi.createPaidFeatureOffer(groupId, productId, offerKind)
        client.setCloseable(false)
        client.setProductGroup(productGroup)
        client.onFinish.addOnce(
            object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    (awin.fragment as MainFragment).onAfterNativePopupClosed()
                    callback?.run()
                }
            }
        )
        val mainFragment = awin.fragment as MainFragment
        log("openPaidFeatureOffer(), before full-version offer")
        mainFragment.onBeforeNativeWindowOpen()
        client.open { awin.applyOrientation(offerKind) }
    }

    init {
        this.win = win
        skipCountdown = firstSkipCountdown
        // The remote value is in seconds and is scaled to milliseconds, e.g. 60 becomes 60000.
        val timeout = YoModel.remoteConfig.getLongParameter("interstitial_timeout_sec") * 1000L
        timeoutTimer = Timer(timeout, 1)
        timeoutTimer!!.onTick.add(tickWait)
        minimalLaunchCount = YoModel.remoteConfig.getLongParameter("interstitial_minimal_launch_count")
        firstSkipCountdown = YoModel.remoteConfig.getLongParameter("interstitial_first_skip_count")
        // Assigned again here so the countdown starts from the remote-config value.
        skipCountdown = firstSkipCountdown
    }

    private val onStop: (Any?) -> Unit = {
        update()
    }
    private val onStart: (Any?) -> Unit = {
        update()
    }
    private val onNativeWindowOpen: (Any?) -> Unit = {
        update()
    }
    private val onNativeWindowClose: (Any?) -> Unit = {
        update()
    }


    private val onAdLoadFinish = object : EventListener<AdLoadResult> {
        override fun onEvent(value: AdLoadResult) {
            update()
        }
    }


    fun dispose() {
        isDisposing = true
        timeoutTimer?.onTick?.remove(tickWait)
        timeoutTimer = null
        win.startEvent.remove(onStart)
        win.stopEvent.remove(onStop)
        win.windowOpenEvent.remove(onNativeWindowOpen)
        win.windowCloseEvent.remove(onNativeWindowClose)
        YoModel.licenseManager.onChange.remove(onLicenseChange)
        val ad = YoModel.ad
        val nativeSplashAdOwner = ad.nativeSplashOwner as NativeSplashAdOwner
        nativeSplashAdOwner.onLoadFinish.remove(onAdLoadFinish)
    }

    fun requestShow() {
        isShowRequested = true
        update()
    }

    fun show() {
        val ad = YoModel.ad
        val nativeSplashAdOwner = ad.nativeSplashOwner as NativeSplashAdOwner
        // The counter increments before the check, so calls 4, 8, 12 and so on get the in-house
        // offer even when an ad is loaded.
        interstitialCounter++
        val loaded: kotlin.Boolean = nativeSplashAdOwner.isLoaded
        if (!DEBUG) {
            val map: MutableMap<String?, String?> = HashMap<String?, String?>()
            map.put("loaded", loaded.toString())
            Analytics.logEvent("interstitial_show", map)
        }
        // Also falls back to the in-house offer when no native ad is loaded.
        if (interstitialCounter % 4 == 0 || !loaded) {
            showYoInterstitial(Runnable { isVisible = false })
            return
        }
        isVisible = true
        val popupAd = win.requireNativePopupAdController()
        // The dialog's close callback clears isVisible, which lets update show again.
        popupAd.openDialog { isVisible = false }
    }

    fun showYoInterstitial(callback: Runnable?) {
        // Half the calls pick the no-ads offer; of the rest, half pick landscapes, so each of the
        // last two offers comes up about a quarter of the time.
        if (Random.nextDouble() < 0.5) {
            openPaidFeatureOffer(Localizer.translate("No advertising"), Localizer.translate("Get rid of these pesky ads"), "venice_water", 0, callback)
            return
        }
        if (Random.nextDouble() < 0.5) {
            openPaidFeatureOffer(Localizer.translate("All landscapes available"), null, "all_landscapes_available", 1, callback)
            return
        }
        openPaidFeatureOffer(Localizer.translate("Forecast in notification area"), null, "notification_forecast", 2, callback)
    }

    private val onLicenseChange: (Any?) -> Unit = lambda@{
        if (isDisposing) return@lambda
        update()
    }

    fun start() {
        win.startEvent.add(onStart)
        win.stopEvent.add(onStop)
        win.windowOpenEvent.add(onNativeWindowOpen)
        win.windowCloseEvent.add(onNativeWindowClose)
        YoModel.licenseManager.onChange.add(onLicenseChange)
        val ad = YoModel.ad
        val nativeSplashAdOwner = ad.nativeSplashOwner
        nativeSplashAdOwner.onLoadFinish.add(onAdLoadFinish)
    }

    fun update() {
        val licenseManager: LicenseManager = YoModel.licenseManager
        // Gates: a pending request, nothing visible, a free or temporarily unlimited user, an ad
        // platform, no trial, a running window, no no-ads purchase, splash ads not disabled,
        // interstitials enabled or DebugFlags.isDebug, no native window, and either MpLogger.rd or
        // more than minimalLaunchCount sessions (strict: with 10, the eleventh session qualifies).
        var show = isShowRequested && !isVisible && (licenseManager.isFree || YoModel.billingModel.isTemporaryUnlimitedUser) && Platform.hasAds() && !licenseManager.isTrial && !win.isStopped && !licenseManager.isNoAdsPurchased && !DebugOptions.isSplashAdsDisabled && (AdOptions.isInterstitialEnabled() || DebugFlags.isDebug) && !win.isNativeWindowOpen() && (MpLogger.rd || AppPrefs.activitySessionCount > minimalLaunchCount)
        // The request is consumed as soon as the gates pass, even if a skip or the timer then
        // blocks the show.
        if (show) isShowRequested = false
        // E.g. with firstSkipCountdown 2, the first two passing requests only start a load (if
        // none is loading or loaded and ads may be requested) and count down; the third can show.
        if (show && skipCountdown > 0) {
            val ad = YoModel.ad
            val nativeSplashAdOwner = ad.nativeSplashOwner as NativeSplashAdOwner
            if (!nativeSplashAdOwner.isLoading && !nativeSplashAdOwner.isLoaded && ad.canRequestAds) nativeSplashAdOwner.load()
            skipCountdown--
            show = false
        }
        // A running timer blocks the show, and since the request was already consumed, a new
        // requestShow is needed.
        show = if (timeoutTimer != null) !timeoutTimer!!.isRunning && show else show
        if (show) {
            // Stop then start restarts the cool-down before the show.
            timeoutTimer?.stop()
            timeoutTimer?.start()
            show()
        }
    }

    companion object {
        private const val DEBUG = false
    }
}
