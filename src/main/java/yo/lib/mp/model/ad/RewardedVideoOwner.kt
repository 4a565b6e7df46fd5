/*
 * Loads and holds a rewarded ad through an ordered queue of ad providers and reports outcomes
 * through signals. load() builds a request from the current provider and passes one shared
 * callback. A failure moves to the next provider with wrap-around and retries until the start
 * provider comes around again. A success stores that provider as the new start. Failures also
 * arrange recovery: with no network it waits for a connectivity change, and for error codes 0 or 2
 * it enables an auto-repeater that calls load again. isRewarded can only be changed by subclasses.
 */
package yo.lib.mp.model.ad

import network.NetworkMonitor
import geo.GeoLocation
import app.location.LocationInfoCache
import ads.AdProvider
import ads.RewardedAd
import adcore.RewardedAdLoadCallback
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.p
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import platform.AutoRepeater
import debug.DebugFlags

abstract class RewardedVideoOwner (val admobUnitId: String){

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }

    val onAdClosed = BooleanSignal()
    val onAdLoaded = BooleanSignal()
    val onAdLoadError = BooleanSignal()
    val onRewarded = BooleanSignal()
    private val autoRepeaterToLoad: AutoRepeater
    /**
     * True while onConnectionChange is registered with NetworkMonitor. load and dispose clear this
     * flag and unregister the listener together.
     */
    var isWaitingForConnectionToLoad = false
    /**
     * Error code of the latest failed load; reset to 0 at the start of each load.
     */
    var lastLoadError = 0
        private set
    var rewardedAd: RewardedAd? = null
    var isLoading = false
        private set
    var isRewarded = false
        protected set
    var currentAdProviderIndex = 0
    var startAdProviderIndex = 0
    /**
     * Uses the same start-index rule as the native owner, but with the rewarded provider list and
     * the last good rewarded id in AppPrefs.
     */
    private val adProviderQueue by lazy {
        val value = YoModel.ad.composeAdProviderQueue()
        val providerIds = value.joinToString(",") { it.id }
        if (AppPrefs.lastRewardedProviders != providerIds) {
            AppPrefs.setLastRewardedProviders(providerIds)
            AppPrefs.setLastGoodRewardedProviderId(null)
        }
        val nativeProviderId = AppPrefs.lastGoodRewardedProviderId
        val index = value.indexOfLast { provider: AdProvider -> provider.id == nativeProviderId }
        if (index != -1) {
            startAdProviderIndex = index
            currentAdProviderIndex = index
        }
        value
    }
    /**
     * Removes itself on the first change that finds the network connected, so each registration
     * causes at most one load.
     */
    val onConnectionChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (NetworkMonitor.isConnected()) {
                NetworkMonitor.onChange.remove(this)
                if (YoModel.ad.canRequestAds) load()
            }
        }
    }



    private fun autoRepeatLoad() {
        p("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        // Repeater ticks are ignored while ads cannot be requested.
        if (!YoModel.ad.canRequestAds) return
        load()
    }

    val currentAdProvider
        get() = adProviderQueue[currentAdProviderIndex]

    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.isEnabled = false
        rewardedAd = null
    }

    private var adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback {

        // State is cleared and onAdLoadError is dispatched before the provider switch and retry
        // below, so listeners see the failure first.
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=$errorCode")
            lastLoadError = errorCode
            isLoading = false
            rewardedAd = null
            onAdLoadError.dispatch(null)
            // With no network, recovery waits for onConnectionChange. With a network, internal (0)
            // and network (2) errors enable the repeater, while other codes such as no fill (3)
            // rely only on the provider rotation below.
            if (!NetworkMonitor.isConnected()) {
                isWaitingForConnectionToLoad = true
                NetworkMonitor.onChange.add(onConnectionChange)
            } else if ((errorCode == 0 || errorCode == 2) && YoModel.ad.canRequestAds) {
                autoRepeaterToLoad.isEnabled = true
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
            // Example with providers a,b,c and a start of 0: failures at 0 and 1 retry 1 and then
            // 2, and a failure at 2 wraps to 0 and stops.
            currentAdProviderIndex += 1
            if (currentAdProviderIndex > adProviderQueue.size - 1) {
                currentAdProviderIndex = 0
            }
            // A retry here runs load(), which disables the repeater enabled above and unregisters
            // any connection listener, so only the new request stays active.
            if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                load()
            }
        }

        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false
            // The successful provider becomes the start point for later failures and for later
            // queues.
            AppPrefs.setLastGoodRewardedProviderId(currentAdProvider.id)
            startAdProviderIndex = currentAdProviderIndex
            onAdLoaded.dispatch(null)
        }
    }

    fun load() {
        // These checks throw IllegalStateException: ads must be requestable, no load may be
        // running and no ready ad may be held. loadIfRequired tests the same things first.
        check(YoModel.ad.canRequestAds)
        check(!isLoading) { "Attempt to load while loading" }
        check(!isLoaded) { "Already loaded" }

        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.isEnabled = false
        isLoading = true
        val builder = currentAdProvider.createRequestBuilder(admobUnitId)
        val ad = currentAdProvider.createRewardedAd(admobUnitId)
        // The ad is stored before it loads, so isLoaded stays false until isReady() reports true.
        rewardedAd = ad
        val isSetLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val infoKey = YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)
        // A location is set only when cached info exists and the remote ad_set_location flag is
        // on; accuracy is fixed at 1000.
        val info = LocationInfoCache.get(infoKey)
        if (info != null) {
            val latLng = info.getEarthPosition()
            if (isSetLocation) {
                val location = GeoLocation()
                location.latitude = latLng.latitude
                location.longitude = latLng.longitude
                location.accuracy = 1000f
                builder.setLocation(location)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) {
            builder.setNonPersonalized()
        }
        lastLoadError = 0
        ad.load(
            builder.build(),
            adLoadCallback
        )
    }

    fun loadIfRequired() {
        // Only free licenses load rewarded ads here. Unlike load(), each unmet condition returns
        // quietly instead of throwing.
        if (!YoModel.licenseManager.isFree) return
        if (!YoModel.ad.canRequestAds) return
        if (isLoading) return
        if (isLoaded) return
        load()
    }

    protected fun log(message: String) {
        // Messages are printed only when debug is on.
        if (!DebugFlags.isDebug) {
            return
        }
        p(LOG_TAG, message)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    init {

        // The repeater calls autoRepeatLoad. It stays off until a failure enables it, and load or
        // dispose turns it off again.
        autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }
    }

    val isLoaded: Boolean
        get() = rewardedAd != null && rewardedAd!!.isReady()
}
