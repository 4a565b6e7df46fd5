/*
 * Wraps one AdMob AdView as the model's BannerAd: setters and lifecycle calls pass straight to the
 * view, and the listener is wrapped so Google's events reach the model's AdListener.
 */
package ads.adapters

import ads.AdListener
import ads.BannerAd
import ads.core.AdRequest
import ads.core.BannerSize
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/** An AdMob banner: an AdView whose events go to the AdListener. */
class GoogleBannerAd(context: Context) : BannerAd("admob") {
    private val adView = AdView(context)

    override val view: View
        get() = adView

    override fun setUnitId(value: String) {
        adView.setAdUnitId(value)
    }

    override fun setAdSize(size: BannerSize?) {
        // A null size throws here, and the size's native object must be a Google AdSize.
        adView.setAdSize(checkNotNull(size).native as AdSize)
    }

    override fun setAdListener(listener: AdListener?) {
        // A null listener clears the view's listener.
        adView.setAdListener(listener?.let { Delegate(it) })
    }

    override fun loadAd(request: AdRequest) {
        adView.loadAd(request.requestData as com.google.android.gms.ads.AdRequest)
    }

    override fun setVisible(visible: Boolean) {
        // Uses INVISIBLE rather than GONE, so a hidden banner keeps its space in the layout.
        adView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun destroy() {
        adView.destroy()
    }

    override fun pause() {
        adView.pause()
    }

    override fun resume() {
        adView.resume()
    }

    /**
     * Forwards each Google event it overrides to the model's listener, one to one.
     */
    private class Delegate(private val delegate: AdListener) : com.google.android.gms.ads.AdListener() {
        override fun onAdLoaded() = delegate.onAdLoaded()

        override fun onAdFailedToLoad(loadAdError: LoadAdError) = delegate.onAdFailedToLoad(loadAdError.code, loadAdError.message)

        override fun onAdClicked() = delegate.onAdClicked()

        override fun onAdOpened() = delegate.onAdOpened()

        override fun onAdClosed() = delegate.onAdClosed()

        override fun onAdImpression() = delegate.onAdImpression()
    }
}
