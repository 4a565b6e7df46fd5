/*
 * Wraps a Yandex BannerAdView as a BannerAd named "yandex". Callers set a size, a unit id and, if
 * they want one, a listener before loadAd, which builds the request from the unit id; banner
 * events reach the listener through DelegatingBannerListener. setVisible switches the view between
 * visible and invisible, and pause and resume do nothing.
 */
package ads.adapters

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import ads.AdListener
import ads.BannerAd
import ads.core.BannerSize
import ads.core.AdRequest as LoaderAdRequest

internal class YandexBannerAd(private val context: Context): BannerAd("yandex") {
    /**
     * Created eagerly with the given context, so the view exists before any load.
     */
    private val bannerView: BannerAdView = BannerAdView(context)

    override val view: View
        get() = bannerView

    /**
     * Starts true to match a new view's visible state, so a first setVisible(true) changes
     * nothing.
     */
    private var visible: Boolean = true

    private var adSize: BannerSize? = null

    private var adUnitId: String? = null

    override fun setAdListener(listener: AdListener?) {
        // Passing null detaches the listener, so no further events are forwarded.
        if (listener == null) {
            bannerView.setBannerAdEventListener(null)
        } else {
            bannerView.setBannerAdEventListener(DelegatingBannerListener(listener))
        }
    }

    override fun setAdSize(sizeInfo: BannerSize?) {
        // A null size throws IllegalStateException; after this check sizeInfo is smart-cast to
        // non-null.
        checkNotNull(sizeInfo)
        adSize = sizeInfo

        // native must hold a Yandex BannerAdSize, or the cast throws ClassCastException.
        val adSize: BannerAdSize = sizeInfo.native as BannerAdSize
        bannerView.setAdSize(adSize)
    }

    override fun setUnitId(value: String) {
        adUnitId = value
    }

    override fun loadAd(request: LoaderAdRequest) {
        // Without an ad unit id this returns silently, so setUnitId must come first; the request
        // is built from the unit id alone.
        val unitId = adUnitId ?: return
        
        val adRequest = AdRequest.Builder(unitId).build()
        bannerView.loadAd(adRequest)
    }

    override fun destroy() {
        bannerView.destroy()
    }

    fun setViewId(id: Int) {
        bannerView.setId(id)
    }

    override fun pause() {
    }

    override fun resume() {
    }

    /**
     * Always null: no mediation adapter name is reported.
     */
    override val mediationAdapter: String?
        get() = null

    override fun setVisible(visible: Boolean) {
        // Returns early when the state is unchanged, so the view is only touched on a real change.
        if (this.visible == visible) return

        this.visible = visible

        // INVISIBLE rather than GONE keeps the banner's layout space while it is hidden.
        bannerView.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Maps Yandex banner events onto AdListener; an impression is passed on as onAdOpened.
     */
    class DelegatingBannerListener(private val delegate: AdListener) : BannerAdEventListener {
        override fun onAdLoaded() {
            delegate.onAdLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            // Both the SDK error code and its description are passed on.
            delegate.onAdFailedToLoad(adRequestError.code, adRequestError.description)
        }

        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onImpression(impressionData: ImpressionData?) {
            delegate.onAdOpened()
        }
    }
}
