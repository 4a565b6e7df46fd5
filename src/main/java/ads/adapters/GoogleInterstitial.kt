/*
 * Loads one AdMob interstitial into ad and reports the result to whatever listener is set at that
 * moment. isLoading is true from loadAd until either load callback runs.
 */
package ads.adapters

import ads.AdInterstitial
import ads.AdListener
import ads.core.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import platform.AppContext

/** An AdMob interstitial unit: loadAd requests an ad and the listener hears the result. */
class GoogleInterstitial(private val unitId: String) : AdInterstitial {
    private var listener: AdListener? = null
    private var ad: InterstitialAd? = null

    override val isLoaded: Boolean
        get() = ad != null

    override var isLoading = false
        private set

    override fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    override fun loadAd(request: AdRequest) {
        isLoading = true
        // requestData must be a Google AdRequest, or the cast fails.
        InterstitialAd.load(AppContext.getContext(), unitId, request.requestData as com.google.android.gms.ads.AdRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                isLoading = false
                ad = interstitialAd
                // The listener is read when the result arrives, so a listener set after loadAd
                // still hears it.
                listener?.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                isLoading = false
                // A failure also drops any earlier ad, so isLoaded turns false.
                ad = null
                listener?.onAdFailedToLoad(loadAdError.code, loadAdError.message)
            }
        })
    }
}
