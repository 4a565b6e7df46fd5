/*
 * Loads one native ad for a NativeSplashAdOwner as an RsTask that is checked to run on the main
 * thread. doStart can arm a timeout timer. If the owner already holds an unshown ad it finishes at
 * once; otherwise it builds a loader from the owner's current provider, with an optional location
 * and a non-personalized flag on the request. The loaded-listener hands the ad to the owner and
 * finishes the task, while a load failure or the timeout finishes it with an error. doFinish
 * detaches the timer, and click and close events are forwarded to the owner.
 */
package yo.lib.mp.model.ad

import i18n.Localizer
import geo.GeoLocation
import analytics.Analytics
import app.location.LocationInfoCache
import time.Timer
import ads.AdListener
import ads.core.AdLoader
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.lib.mp.ad.AdLoadError
import yo.lib.mp.model.YoModel
import app.thread.Clock
import debug.DebugFlags

internal class NativeSplashAdLoadTask(
    private val owner: NativeSplashAdOwner,
): RsTask() {
    /**
     * Zero means no timeout timer is created. doStart and doFinish both test this value, so it
     * must not change while the task runs.
     */
    @JvmField
    var timeoutMs = 0L
    private lateinit var timeoutTimer: Timer
    private var adLoader: AdLoader? = null

    private val timeoutTick = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            Clock.mainThread.checkThread()
            // The task fails first, and then an analytics event records the timeout result.
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            val properties = HashMap<String, String>()
            properties["result"] = "timeout"
            Analytics.logEvent("post_splash_interstitial_load", properties)
        }
    }

    private var adListener: AdListener = object : AdListener {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Callbacks that arrive after cancel or finish are ignored, so the task never gets a
            // second error finish.
            if (isCancelled || isFinished) return
            rs.core.severe("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
            val errorMessage = AdLoadError(errorCode)
            Clock.mainThread.checkThread()
            errorFinish(errorMessage)
        }

        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }
    }

    override fun doStart() {
        p("NativeSplashAdLoadTask.doStart()")
        Clock.mainThread.checkThread()
        if (timeoutMs != 0L) {
            timeoutTimer = Timer(timeoutMs, 1)
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }

        // An ad that is already loaded but not yet shown is reused, so no request is made; a timer
        // armed above is still removed in doFinish.
        if (owner.isLoaded && !owner.wasShown) {
            done()
            return
        }
        val adProvider = owner.currentAdProvider
        val builder = adProvider.createNativeLoaderBuilder(owner.context, owner.admobUnitId)
            .withNativeAdLoadedListener { ad ->
                p(DebugFlags.logTag, "onNativeAdLoaded()")
                // The owner's previous ad is destroyed before the new one is judged. A cancelled
                // task destroys the new ad and does not finish. A finished task drops it. A
                // disposing owner destroys it but the task still finishes.
                owner.ad?.destroy()
                when {
                    this.isCancelled -> {
                        ad.destroy()
                        return@withNativeAdLoadedListener
                    }
                    this.isFinished -> return@withNativeAdLoadedListener
                    owner.isDisposing -> ad.destroy()
                    else -> {
                        owner.ad = ad
                        owner.adProvider = adProvider
                    }
                }
                Clock.mainThread.checkThread()
                this.done()
            }
            .withAdListener(adListener)
        p("adProvider=${adProvider.id}")
        val adRequestBuilder = adProvider.createRequestBuilder(owner.admobUnitId)
        val locationManager = YoModel.locationManager
        // A location is added only when the selected id resolves, the remote flag ad_set_location
        // is on and the cached info has an earth position; accuracy is fixed at 1000.
        val infoKey = locationManager.resolveId(locationManager.selectedId)
        if (infoKey != null) {
            val remoteConfig = YoModel.remoteConfig
            val isSetLocation = remoteConfig.getBoolean("ad_set_location")
            val info = LocationInfoCache.get(infoKey)
            val latLng = info?.getEarthPosition()
            if (isSetLocation && latLng != null) {
                val adLocation = GeoLocation()
                adLocation.latitude = latLng.latitude
                adLocation.longitude = latLng.longitude
                adLocation.accuracy = 1000f
                adRequestBuilder.setLocation(adLocation)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) {
            adRequestBuilder.setNonPersonalized()
        }

        val adLoader = builder.build()
        adLoader.loadAd(adRequestBuilder.build())
        this.adLoader = adLoader
    }

    override fun doFinish(e: TaskEvent) {
        p("NativeSplashAdLoadTask.doFinish()")
        Clock.mainThread.checkThread()
        // Same condition as in doStart, so the timer is touched only when it was created.
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doCancel() {
    }
}
