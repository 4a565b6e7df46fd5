/*
 * Loads app-open ads by cycling through a queue of ad providers, which is built lazily and starts
 * at the provider that last loaded an ad, as remembered in AppPrefs. load builds a request for the
 * current provider and passes it to the new ad with adLoadCallback. A failure moves to the next
 * provider and loads again until the cycle returns to its start; after that, retries come from the
 * AutoRepeater, or from the next network change when offline. Results are announced on onAdLoaded
 * and onAdLoadError, and load must not be called while isLoading is true.
 */
package yo.lib.mp.model.ad

import ads.Ad
import ads.AdLoadCallback
import ads.AdProvider
import geo.GeoLocation
import app.location.LocationInfoCache
import network.NetworkMonitor
import rs.core.event.BooleanSignal
import rs.core.event.EventSignal
import rs.core.event.EventListener
import rs.core.p
import platform.AutoRepeater
import debug.DebugFlags
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

abstract class AppOpenAdOwner(val admobUnitId: String) {

    var ad: Ad? = null

    var isLoading = false
        private set

    var lastLoadError: Int = 0
        private set

    val onAdClosed = EventSignal()
    val onAdLoaded = EventSignal()
    val onAdLoadError = BooleanSignal()

    /**
     * True while a failed load waits for the network connection to come back.
     */
    var isWaitingForConnectionToLoad: Boolean = false

    /**
     * Queue index where a load cycle starts, initially the last provider that loaded an ad.
     */
    var startAdProviderIndex = 0
    /**
     * Index of the provider used by the next or running load; nextProvider advances it and wraps
     * it to 0 past the end of the queue.
     */
    var currentAdProviderIndex = 0


    /**
     * Removes itself on the first change that finds the network connected, so one reconnect starts
     * at most one load.
     */
    val onConnectionChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (NetworkMonitor.isConnected()) {
                NetworkMonitor.onChange.remove(this)
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }
    }

    private var adLoadCallback = object : AdLoadCallback {
        override fun onAdFailedToLoad(errorCode: Int) {
            log("onAppOpenAdFailedToLoad: code=$errorCode")
            // Stored before the dispatch so listeners can read the code; load resets it to 0.
            lastLoadError = errorCode
            isLoading = false
            ad = null
            onAdLoadError.dispatch(errorCode)
            if (!NetworkMonitor.isConnected()) {
                isWaitingForConnectionToLoad = true
                NetworkMonitor.onChange.add(onConnectionChange)
            }
            if (errorCode == 0) {
                log("Internal error")
            }
            if (errorCode == 2) {
                log("Network error")
            }
            if (errorCode == 3) {
                log("No fill")
            }
            nextProvider()
            // Keeps trying providers until the cycle wraps back to startAdProviderIndex. For
            // example, with three providers and start 1, failures at 1 and 2 lead to loads from 2
            // and then 0, and a failure at 0 ends the cycle and hands retries to the AutoRepeater.
            if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                load()
            } else {
                if (NetworkMonitor.isConnected()) {
                    autoRepeaterToLoad.isEnabled = true
                }
            }
        }

        override fun onAdLoaded() {
            log("onAppOpenAdLoaded")
            isLoading = false
            AppPrefs.setLastGoodAppOpenProviderId(currentAdProvider.id)
            // The provider that just loaded becomes the start of later cycles, both here and,
            // through AppPrefs, in the next lazy build of the queue.
            startAdProviderIndex = currentAdProviderIndex
            onAdLoaded.dispatch()
        }
    }

    /**
     * Built on the first use of a provider index. The stored good provider is cleared when the
     * comma-joined id list differs from the stored list; otherwise its last position in the list
     * sets both indices.
     */
    private val adProviderQueue by lazy {
        val adProviderList = YoModel.ad.composeAdProviderQueue()
        val queue = adProviderList.joinToString(",") { it.id }
        if (AppPrefs.lastAppOpenProviders != queue) {
            // The set of providers for app open ads was changed. We need to forget the latest good provider.
            AppPrefs.setLastAppOpenProviders(queue)
            AppPrefs.setLastGoodAppOpenProviderId(null)
        }
        val lastGoodProviderId = AppPrefs.lastGoodAppOpenProviderId
        var lastLoadedIndex = adProviderList.indexOfLast { it.id == lastGoodProviderId }
        if (lastLoadedIndex != -1) {
            startAdProviderIndex = lastLoadedIndex
            currentAdProviderIndex = lastLoadedIndex
        }
        adProviderList
    }


    private fun nextProvider() {
        currentAdProviderIndex += 1
        if (currentAdProviderIndex > adProviderQueue.size - 1) {
            // cycle
            currentAdProviderIndex = 0
        }
    }

    val currentAdProvider: AdProvider
        get() = adProviderQueue[currentAdProviderIndex]

    private val autoRepeaterToLoad = AutoRepeater {
        autoRepeatLoad()
    }

    private fun autoRepeatLoad() {
        p("AppOpenAdOwner.autoRepeatLoad(), autoRepeater.counter=${autoRepeaterToLoad.counter}")
        if (!YoModel.ad.canRequestAds) return
        load()
    }


    protected fun log(message: String, vararg args: Any) {
        if (!DebugFlags.isDebug) return
        p(LOG_TAG, "$message, ${args}")
    }

    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.isEnabled = false
        ad = null
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    fun isLoadedUnexpired(): Boolean {
        val ad = ad
        // Reports false during a load, even though load has already assigned the new, not yet
        // loaded ad.
        return !isLoading && ad != null && !ad.isExpired()
    }

    fun load() {
        check(YoModel.ad.canRequestAds)
        check(!isLoading) { "Attempt to load while loading" }
        // A myTarget provider is passed over by one step only, without comparing against
        // startAdProviderIndex.
        if (currentAdProvider.id == "myTarget") {
            nextProvider()
        }
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.isEnabled = false
        isLoading = true
        val builder = currentAdProvider.createRequestBuilder(admobUnitId)

        val ad = currentAdProvider.createAppOpenAd(admobUnitId)
        this.ad = ad
        // Location goes into the request only when remote config allows it and the selected
        // location has cached info.
        val allowUseLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val manager = YoModel.locationManager
        val info = LocationInfoCache.get(manager.resolveId(manager.selectedId))
        if (info != null) {
            val point = info.getEarthPosition()
            if (allowUseLocation) {
                val location = GeoLocation()
                location.latitude = point.latitude
                location.longitude = point.longitude
                location.accuracy = 1000f
                builder.setLocation(location)
            }
        }

        if (!YoModel.ad.personizedAdsAllowed) {
            builder.setNonPersonalized()
        }
        lastLoadError = 0

        ad.load(builder.build(), adLoadCallback)
    }

    companion object {
        const val LOG_TAG = "AppOpenAdOwner"
    }
}
