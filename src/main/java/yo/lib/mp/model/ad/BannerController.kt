/*
 * Drives the life of one banner ad. It decides whether the banner is visible, loads it from a
 * queue of ad providers and falls back from one provider to the next on failure, then keeps
 * retrying on an escalating delay schedule. It also pauses and resumes with the window and the
 * screen. Subclasses supply the platform hooks (the `do*` methods) and report load results through
 * `adLoaded` and `adFailedToLoad`. `start()` subscribes to signals and runs the first update.
 * `dispose()` undoes this.
 */
package yo.lib.mp.model.ad

import ads.BannerAd
import ads.AdProvider
import ads.core.BannerSize
import ads.core.ConsentControllerBase
import i18n.Localizer
import logging.Log
import app.thread.Clock
import debug.DebugFlags
import platform.MpContext
import platform.Repeater
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import screen.ScreenMonitor
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

abstract class BannerController(private val mpContext: MpContext) {

    val onAdClicked = EventSignal()

    val onHeightChange = EventSignal()

    protected var isRunning = false

    /**
     * Index into `adProviderQueue` of the provider now being tried. `adFailedToLoad` wraps it to 0
     * past the end.
     */
    var currentAdProviderIndex = 0

    /**
     * Index where the current failover cycle began. When failover wraps back to it, every provider
     * has failed once. A successful load moves it to the provider that loaded.
     */
    var startAdProviderIndex = 0

    /**
     * Starts true, so the `updatePause` call in `start()` resumes only once the window is neither
     * paused nor stopped and the screen is on.
     */
    var isPaused = true

    /**
     * Re-evaluates pause even when not running. `dispose()` relies on this: setting it to true
     * after a resumed run calls `pause()`, which removes the change listeners.
     */
    var isWindowPaused = false
        set(value) {
            if (isWindowPaused == value) return
            field = value
            updatePause()
        }

    var canOpenWindow = true

    var isVisibleExtra = true
        set(value) {
            if (field == value) return
            field = value
            if (isRunning) updateBanner()
        }

    /**
     * Before `start()` only the field changes. `start()`'s own `updatePause` picks the value up.
     */
    var isWindowStopped = true
        set(value) {
            if (field == value) return
            field = value
            if (isRunning) {
                updatePause()
            }
        }

    protected var isReloadPending = false

    protected var bannerSize: BannerSize? = null
        set(value) {
            if (field == value) return
            field = value
        }

    /**
     * Height of the banner container, follows the banner size
     */
    var bannerContainerHeight = 0
        /**
         * Fires only on a real change, dispatching `onHeightChange` before the subclass hook sees
         * the new height.
         */
        protected set(value) {
            if (field == value) return
            field = value
            onHeightChange.dispatch()
            doUpdateBannerContainerHeight(value)
        }

    /**
     * Retries skip a round while a request is still in flight. This avoids overlapping loads.
     */
    private val loadRepeater = Repeater {
        if (!isLoading) {
            loadBanner()
        }
    }

    var isPortraitOrientation = true
        set(v) {
            // Read before the early return. While not running, only the field changes.
            val isRefresh = isRunning
            if (field == v) return
            field = v
            if (!isRefresh) return
            // A paused banner defers the reload. `updateBanner`, called from `resume()`, consumes
            // `isReloadPending`.
            if (isPaused) {
                isReloadPending = true
            } else {
                // Held true only around this `updateBanner`, so that call takes the reload branch
                // instead of keeping the old-orientation banner.
                isOrientationChanging = true
                updateBanner()
                updateStub()
                isOrientationChanging = false
            }
        }


    private var isStubVisible = false

    protected var isLoaded = false

    protected var isLoading = false

    /**
     * true while an orientation change forces a banner reload
     */
    private var isOrientationChanging = false

    protected var isLastRequestFailed = false

    protected var isDisposing = false

    var adProviderQueue = arrayOf<AdProvider>()

    private var isPortraitOnly = false

    private val onLicenseChange: (Any?) -> Unit = {
        updateBanner()
    }

    private val onLocationManagerChange = object : EventListener<Event> {
        // Reacts only while a request is in flight, restarting it through the pending-reload path
        // in `updateBanner`.
        override fun onEvent(value: Event) {
            if (!isLoading) return
            isReloadPending = true
            updateBanner()
        }
    }

    private val onRemoteConfigChange: (Any?) -> Unit = {
        updateBanner()
    }

    init {
        // Each retry waits for the next delay in this list.
        loadRepeater.setDelays(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
        adProviderQueue = YoModel.ad.composeAdProviderQueue()
    }

    fun dispose() {
        // Set first, so load callbacks arriving after disposal are ignored by `adLoaded` and
        // `adFailedToLoad`.
        isDisposing = true
        loadRepeater.stop()
        if (!isRunning) return
        isRunning = false
        val consentController = YoModel.ad.consentController
        consentController?.onConsentChange?.remove(this::onConsentGiven)

        ScreenMonitor.screenOnSignal().remove(this::onScreenOn)
        ScreenMonitor.screenOffSignal().remove(this::onScreenOff)
        if (isLoading || doGetBanner() != null) {
            deleteBanner()
        }
        isWindowPaused = true
    }

    fun start() {
        isRunning = true
        // The queue's ids, joined by commas, identify the provider list. If it differs from the
        // saved list, the remembered good id is cleared.
        val adProvidersString = adProviderQueue.joinToString(",") { it.id }
        if (AppPrefs.lastBannerProviders != adProvidersString) {
            // definition changed, clean last good id
            AppPrefs.setLastBannerProviders(adProvidersString)
            AppPrefs.setLastGoodBannerProviderId(null)
        }
        val lastGoodBannerProviderId = AppPrefs.lastGoodBannerProviderId
        // Example: queue `[a, b, c]` with last good `"b"` gives index 1, so both the cycle and the
        // first load start at `b`. With no match, the indices are left as they are.
        val lastGoodIndex = adProviderQueue.indexOfLast { it.id == lastGoodBannerProviderId }
        if (lastGoodIndex != -1) {
            startAdProviderIndex = lastGoodIndex
            currentAdProviderIndex = lastGoodIndex
        }
        val consentController = YoModel.ad.consentController
        consentController?.onConsentChange?.add(this::onConsentGiven)

        ScreenMonitor.screenOnSignal().add(this::onScreenOn)
        ScreenMonitor.screenOffSignal().add(this::onScreenOff)
        updateBanner()
        updateStub()
        updatePause()
    }

    protected val adaptiveBannerSize: BannerSize
        get() {
            // A zero width is only logged; it is still passed to the provider.
            if (doGetWindowWidth() == 0) Log.error(IllegalStateException("windowWidth is 0"))
            return currentAdProvider.createBannerSize(mpContext, doGetWindowWidth())
        }


    val currentAdProvider: AdProvider
        get() {
            // Throws if the queue is empty.
            return adProviderQueue[currentAdProviderIndex]
        }

    val isVisible: Boolean
        get() {
            // Example: with `hide_landscape_banner` on and landscape orientation, the banner is
            // not visible even when ads are enabled.
            return (isVisibleExtra
                    && YoModel.licenseManager.areAdsEnabled
                    && (!isPortraitOnly || isPortraitOrientation))
        }

    /**
     * Must run on the main thread. It refreshes the landscape flag, lets the subclass update, and
     * then deletes, reloads or loads as needed.
     */
    fun updateBanner() {
        Clock.mainThread.checkThread()
        val model = YoModel
        isPortraitOnly = model.remoteConfig.getBoolean("hide_landscape_banner")
        doUpdateBanner()
        // `bannerSize` may have been set by `doUpdateBanner`; the container height follows it.
        bannerSize?.let { bannerContainerHeight = it.height }

        if (!model.licenseManager.areAdsEnabled || !YoModel.ad.canRequestAds) {
            // No retry either: the repeater would request the next ad past this check.
            loadRepeater.stop()
            if (isLoading  || isLoaded) {
                deleteBanner()
            }
            return
        }

        if (isReloadPending || isOrientationChanging) {
            isReloadPending = false
            reloadBanner()
            return
        }

        // A fresh load starts only when nothing is loading or shown.
        if (!isLoading && !isLoaded) {
            loadBanner()
        }
    }

    protected abstract fun doGetBanner(): BannerAd?

    protected abstract fun doLoadBanner()

    protected abstract fun doDeleteBanner()

    protected abstract fun doGetWindowWidth(): Int

    protected abstract fun doUpdateBanner()

    protected abstract fun doStubVisibleChange(value: Boolean)

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doUpdateBannerContainerHeight(value: Int)

    protected abstract fun doUpdateStub(title: String, feature: String)

    private fun deleteBanner() {
        // Flags are cleared before the hook, so the subclass sees the banner as gone.
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }

    private fun loadBanner() {
        doLoadBanner()
    }

    private fun resume() {
        log(DebugFlags.logTag, "BannerController.resume()")
        val model = YoModel
        // Change sources are listened to only while resumed; `pause()` removes them.
        model.locationManager.onChange.add(onLocationManagerChange)
        model.licenseManager.onChange.add(onLicenseChange)
        model.remoteConfig.onChange.add(onRemoteConfigChange)
        doGetBanner()?.let {
            it.resume()
            it.setActive(true)
        }

        // The stub covers the slot until a banner has loaded.
        setStubVisible(!isLoaded)
        doResume()
        updateBanner()
    }

    private fun reloadBanner() {
        // An existing banner is removed first, so the new request replaces it.
        if (doGetBanner() != null) deleteBanner()

        loadBanner()
    }

    private fun pause() {
        log(DebugFlags.logTag, "BannerController.pause()")
        // A paused banner requests nothing; resume's updateBanner loads again.
        loadRepeater.stop()
        doPause()
        doGetBanner()?.let {
            it.pause()
            it.setActive(false)
        }

        // While paused the stub always shows.
        setStubVisible(true)
        val model = YoModel
        model.licenseManager.onChange.remove(onLicenseChange)
        model.remoteConfig.onChange.remove(onRemoteConfigChange)
        model.locationManager.onChange.remove(onLocationManagerChange)
    }

    private fun setStubVisible(value: Boolean) {
        if (isStubVisible == value) return
        isStubVisible = value
        doStubVisibleChange(value)
    }

    private fun updatePause() {
        // Paused if any of these holds. Only real transitions call `pause()` or `resume()`, so the
        // two always alternate.
        val value =
            isWindowPaused ||
                    isWindowStopped ||
                    !ScreenMonitor.isScreenOn()
        if (isPaused == value) return
        isPaused = value
        if (value) pause() else resume()
    }

    private fun onScreenOff(value: Any?) {
        updatePause()
    }

    private fun onScreenOn(value: Any?) {
        updatePause()
    }

    private fun onConsentGiven(consentController: ConsentControllerBase) {
        // A consent change discards the current banner and requests a new one.
        reloadBanner()
    }

    private fun updateStub() {
        val saleLabel: String
        var buttonLabel = Localizer.translate("Remove ads")
        val model = YoModel
        val discountPercent = model.licenseManager.discountPercent
        val isSale = model.licenseManager.isSaleMode
        if (isSale) {
            // Example: with a discount of 30 in sale mode, the label reads "Sale! 30% off" and the
            // button changes to "Get Full Version".
            saleLabel = Localizer.format("Sale! {0}% off", "" + discountPercent)
            buttonLabel = Localizer.translate("Get Full Version")
        } else {
            saleLabel = ""
        }
        // The button label goes in as the title and the sale label as the feature.
        doUpdateStub(buttonLabel, saleLabel)
    }

    protected fun adFailedToLoad() {
        if (isDisposing) return
        isLoaded = false
        isLoading = false
        setStubVisible(true)
        isLastRequestFailed = true
        // try the next provider; after a full cycle retry through the repeater
        var nextIndex = currentAdProviderIndex + 1
        if (nextIndex > adProviderQueue.size - 1) nextIndex = 0
        currentAdProviderIndex = nextIndex
        if (currentAdProviderIndex != startAdProviderIndex) {
            reloadBanner()
        } else {
            loadRepeater.reset()
        }
    }

    protected fun adLoaded() {
        if (isDisposing) return
        isLoaded = true
        isLoading = false
        loadRepeater.reset()
        val adProvider = currentAdProvider
        // The provider is remembered across runs and becomes the new cycle start.
        AppPrefs.setLastGoodBannerProviderId(adProvider.id)
        startAdProviderIndex = currentAdProviderIndex
        // A banner that finished loading during a pause is deactivated at once.
        if (isPaused) {
            doGetBanner()?.let {
                it.setActive(false)
                it.pause()
            }
        }
        setStubVisible(isPaused)
    }

    companion object {
        const val TRACE = false
        const val BANNER_ID = 1
    }
}
