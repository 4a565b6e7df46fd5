package ads.adapters

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import ads.BannerAdProvider
import adcore.AdEventListener
import adcore.AdRequestParams
import adcore.AdSizeInfo

internal class YandexBannerAd(private val context: Context): BannerAdProvider("yandex") {
    /**
     * The view is created in the constructor, so it can be placed in a layout before any load.
     */
    private val bannerView: BannerAdView = BannerAdView(context)

    override val view: View
        get() = bannerView

    private var visible: Boolean = true

    private var adSize: AdSizeInfo? = null

    private var adUnitId: String? = null

    override fun setAdListener(listener: AdEventListener?) {
        if (listener == null) {
            // A null listener detaches the adapter, so later banner events are dropped.
            bannerView.setBannerAdEventListener(null)
        } else {
            bannerView.setBannerAdEventListener(DelegatingBannerListener(listener))
        }
    }

    override fun setAdSize(sizeInfo: AdSizeInfo?) {
        // A null size throws IllegalStateException, and the wrapped size must be a Yandex
        // BannerAdSize or the cast throws.
        checkNotNull(sizeInfo)
        adSize = sizeInfo

        val adSize: BannerAdSize = sizeInfo.size as BannerAdSize
        bannerView.setAdSize(adSize)
    }

    override fun setAdUnitId(value: String) {
        adUnitId = value
    }

    override fun loadAd(request: AdRequestParams) {
        // Without an ad unit id this returns silently, so setAdUnitId must come first; the request
        // is built from the unit id alone.
        val unitId = adUnitId ?: return
        
        val adRequest = AdRequest.Builder(unitId).build()
        bannerView.loadAd(adRequest)
    }

    override fun destroy() {
        bannerView.destroy()
    }

    override fun setViewId(id: Int) {
        bannerView.setId(id)
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override val adInfo: String?
        get() = null

    override fun setVisible(visible: Boolean) {
        // Repeated calls with the same value do nothing; hiding uses INVISIBLE, so the banner
        // keeps its layout space.
        if (this.visible == visible) return

        this.visible = visible

        bannerView.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Maps Yandex banner events onto AdEventListener; an impression is passed on as onAdOpened.
     */
    class DelegatingBannerListener(private val delegate: AdEventListener) : BannerAdEventListener {
        override fun onAdLoaded() {
            delegate.onAdLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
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
