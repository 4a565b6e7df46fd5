/*
 * Wraps one interstitial ad for a fixed unit id. The ad object is created lazily from the primary
 * advertising. `load()` builds a request that can carry a coarse location and a non-personalized
 * flag. Listener callbacks are forwarded through `onLoadFinish` and `onClosed`, and closing an ad
 * requests the next one straight away.
 */
package yo.lib.mp.model.ad

import ads.AdInterstitial
import ads.AdListener
import geo.GeoLocation
import app.location.LocationInfoCache
import debug.DebugFlags
import rs.core.event.BooleanSignal
import rs.lib.mp.ad.AdLoadError
import rs.core.log
import rs.core.severe
import yo.lib.mp.model.YoModel

open class InterstitialOwner(private val admobUnitId: String) {

    /**
     * Throws `IllegalStateException` on first access if no primary advertising is available.
     */
    protected val interstitial: AdInterstitial
            by lazy {
                val adv = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
                val result = adv.createInterstitial(admobUnitId)
                result.setListener(adListener)
                result
            }

    /**
     * True once `load()` has run. `isLoaded`, `isLoading` and `dispose` check it before touching
     * the interstitial.
     */
    protected var wasLoaded = false
    var onLoadFinish = BooleanSignal()
    var onClosed = BooleanSignal()
    private var isDisposing = false
    private var isReady = false

    private val adListener = object : AdListener {
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)
            // After a close, the next ad is requested straight away.
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            severe("Admob.interstitial.onAdFailedToLoad()")
            val error = AdLoadError(
                errorCode)
            // Success and failure both dispatch `onLoadFinish` with null, so listeners must query
            // `isLoaded()` to tell them apart.
            onLoadFinish.dispatch(null)
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            log(DebugFlags.logTag, "Admob.interstitial.onAdLoaded()")
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }

        override fun onAdImpression() {}
    }

    fun dispose() {
        isDisposing = true
        if (wasLoaded) interstitial.setListener(null)
    }

    fun isLoaded(): Boolean = wasLoaded && interstitial.isLoaded

    fun isLoading(): Boolean = wasLoaded && interstitial.isLoading

    fun load() {
        wasLoaded = true
        if (isDisposing) return
        val adv = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        val builder = adv.createRequestBuilder(admobUnitId)
        // Throws if an ad is already loaded or loading. Because `wasLoaded` is now true, these
        // checks reach the interstitial.
        check(!isLoaded()) { "Already loaded" }
        check(!isLoading()) { "Loading is in progress" }
        val model = YoModel
        val isGeoSet = model.remoteConfig.getBoolean("ad_set_location")
        val lm = model.locationManager
        val lastLocationInfoId = lm.selectedId
        val currentLocation = lm.resolveId(lastLocationInfoId)
        val locationCopy = LocationInfoCache.get(currentLocation)
        if (locationCopy != null) {
            val geoLocation = locationCopy.getEarthPosition()
            // A location with fixed accuracy 1000 is attached only when remote config allows it
            // and the selected location is cached.
            if (isGeoSet) {
                val location = GeoLocation()
                location.latitude = geoLocation.latitude
                location.longitude = geoLocation.longitude
                location.accuracy = 1000f
                builder.setLocation(location)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) builder.setNonPersonalized()
        val request = builder.build()
        interstitial.loadAd(request)
    }
}
