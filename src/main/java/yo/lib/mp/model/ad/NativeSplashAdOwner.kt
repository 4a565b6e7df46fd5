/*
 * Holds the native splash ad and loads it through an ordered queue of ad providers. load() runs
 * one NativeSplashAdLoadTask at a time. On error, the finish handler moves to the next provider,
 * wrapping around, and retries until it is back at the provider it started from; then it reports
 * the result on onLoadFinish. The provider that last succeeded is stored in AppPrefs, so a later
 * queue with the same providers starts there.
 */
package yo.lib.mp.model.ad

import logging.Log
import ads.AdLoadResult
import ads.AdProvider
import ads.NativeAd
import rs.core.event.BooleanSignal
import rs.lib.mp.ad.AdLoadError
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import platform.MpContext

class NativeSplashAdOwner (
    val context: MpContext,

    /**
     * Ad units
     */
    val admobUnitId: String,
) {
    var ad: NativeAd? = null
    var adProvider: AdProvider? = null
    var currentAdProviderIndex = 0
    var startAdProviderIndex = 0
    /**
     * Built on first access. If the joined provider ids differ from the stored list, the
     * remembered good provider is cleared. Otherwise both indices start at the last entry matching
     * it; for example, queue a,b,c with stored good b starts at index 1.
     */
    private val adProviderQueue by lazy {
        val value = YoModel.ad.composeAdProviderQueue()
        val providerIds = value.joinToString(",") { it.id }
        if (AppPrefs.lastNativeProviders != providerIds) {
            AppPrefs.setLastNativeProviders(providerIds)
            AppPrefs.setLastGoodNativeProviderId(null)
        }
        val nativeProviderId = AppPrefs.lastGoodNativeProviderId
        val index = value.indexOfLast { provider: AdProvider -> provider.id == nativeProviderId }
        if (index != -1) {
            startAdProviderIndex = index
            currentAdProviderIndex = index
        }
        value
    }
    private var loadTask: NativeSplashAdLoadTask? = null
    // Once set, no more loads are started and ads arriving late are destroyed
    var isDisposing = false
    var wasShown = false
    val currentAdProvider
        get() = adProviderQueue[currentAdProviderIndex]
    @JvmField
    var onLoadFinish = BooleanSignal()


    fun dispose() {
        isDisposing = true
        ad?.destroy()
        this.ad = null
    }

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            Log.error(IllegalStateException("canRequestAds is false"))
            return
        }
        // Only one task may exist. The finish handler clears loadTask before retrying, so this
        // check passes on the recursive call.
        check(loadTask == null) { "loadTask is not null" }
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.add {
            loadTask = null
            val error = task.error
            val result = AdLoadResult()
            if (error != null) {
                error as AdLoadError
                result.errorCode = error.errorCode
                // Example with three providers and a start of 1: a failure at 1 tries 2, a failure
                // at 2 wraps to 0, and a failure at 0 reaches 1 again, so the last error code is
                // dispatched.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    currentAdProviderIndex = 0
                }
                if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                    load()
                    return@add
                }
            }
            // A success makes the current provider the new start point, both for this owner's
            // later retries and, through AppPrefs, for later queues.
            if (task.isSuccess) {
                AppPrefs.setLastGoodNativeProviderId(currentAdProvider.id)
                startAdProviderIndex = currentAdProviderIndex
            }
            onLoadFinish.dispatch(result)
        }
        this.loadTask = task
        task.start()
    }


    fun onAdClicked() {
    }

    fun onAdClosed() {
        // A closed ad triggers a fresh load. This is skipped while a task is running, because
        // load() allows only one.
        if (YoModel.ad.canRequestAds && !isLoading) load()
    }

    val isLoaded
        get() = ad != null
    val isLoading
        get() = loadTask != null
}
