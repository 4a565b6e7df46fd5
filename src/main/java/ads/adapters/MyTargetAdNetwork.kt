/*
 * Adapts the myTarget SDK to the app's AdLoaderFactory contract, handing out myTarget-backed
 * native views, banner loaders, native loaders, rewarded ads and banner sizes. AdMob-style unit
 * ids are mapped through YoModel.ad.resolveUnitId and then parsed as integer slot ids, so a
 * non-numeric mapping throws NumberFormatException. Requests carry no targeting: the request
 * builder drops personalization and location, and the loaders never read the request they get.
 * Interstitials are not provided; one factory returns null and the other throws.
 */
package ads.adapters

import ads.Ad
import ads.AdInterstitial
import ads.AdLoaderFactory
import ads.BannerAd
import ads.NativeAdView2
import ads.RewardedAd
import ads.core.AdLoaderBuilder
import ads.core.AdRequest
import ads.core.AdRequestBuilder
import ads.core.BannerSize
import ads.mytarget.R
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import com.my.target.ads.MyTargetView
import com.my.target.common.models.ImageData
import com.my.target.nativeads.views.NativeAdContainer
import device.Device
import geo.GeoLocation
import platform.AppContext
import platform.MpContext
import yo.lib.mp.model.YoModel

class MyTargetAdNetwork: AdLoaderFactory {

    override val id = "myTarget"

    override
    fun enable() {
    }

    override
    fun release() {
    }

    override
    fun createNativeView(layoutInflater: LayoutInflater): NativeAdView2 {
        val orientation = AppContext.getContext().resources.configuration.orientation
        // Only tablets in landscape get the landscape layout, so a phone in landscape still uses
        // native_ad.
        val isLandscape = Device.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE
        // Inflated without a parent, so the caller must attach it; the layout's root has to be a
        // NativeAdContainer or this cast throws ClassCastException.
        val nativeAdView = layoutInflater.inflate(if (isLandscape) R.layout.native_ad_land else R.layout.native_ad, null) as NativeAdContainer
        return MyTargetNativeAdView(nativeAdView)
    }

    override
    fun createRequestBuilder(admobUnitId: String): AdRequestBuilder {
        // myTarget loads by slot id alone, so the request built here holds nothing the loaders
        // read.
        return NoOpRequestBuilder()
    }

    override
    fun createNativeLoader(context: Context): BannerAd {
        return MyTargetBannerAd(context)
    }

    override
    fun createInterstitialLoader(context: Context): AdInterstitial? {
        return null
    }

    override
    fun createBannerView(layoutInflater: LayoutInflater): NativeAdView2 {
        val nativeAdView = layoutInflater.inflate(R.layout.native_banner, null) as NativeAdContainer
        return MyTargetNativeAdView(nativeAdView)
    }

    override
    fun createAppOpenAd(admobUnitId: String): Ad {
        TODO("no")
    }

    override
    fun createRewardedAd(admobUnitId: String): RewardedAd {
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        return MyTargetRewardedAd(unitIdValue.toInt())
    }

    fun createRewardedLoader(admobUnitId: String): RewardedAd {
        TODO("no")
    }


    /** Interstitials are served by the primary network only. */
    override fun createInterstitial(admobUnitId: String): AdInterstitial {
        throw UnsupportedOperationException("myTarget serves no interstitial here")
    }

    override
    fun createNativeLoaderBuilder(context: MpContext, admobUnitId: String): AdLoaderBuilder {
        // Sets the SDK's shared image cache to 5 * 1024 * 1024 = 5,242,880 bytes each time a
        // loader builder is made.
        ImageData.setCacheSize(5 * 1024 * 1024)
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        val nativeAdLoader = MyTargetNativeAdLoader(context.androidContext(), unitIdValue.toInt())
        return nativeAdLoader
    }

    override
    fun createBannerSize(mpContext: MpContext, type: Int): BannerSize {
        // The SDK picks the size from this context's orientation at call time, so a later rotation
        // is not reflected; type is not used.
        val targetAdAsJavaClass = MyTargetView.AdSize.getAdSizeForCurrentOrientation(mpContext.androidContext())
        return MyTargetBannerSize(targetAdAsJavaClass)
    }

    override
    fun getBannerSize(): BannerSize {
        // Fixed 320x50 size, the same whatever the orientation or screen.
        val bannerSize = MyTargetView.AdSize.ADSIZE_320x50
        return MyTargetBannerSize(bannerSize)
    }

    /**
     * Accepts and drops every setting, so personalization and location never reach myTarget.
     */
    internal class NoOpRequestBuilder : AdRequestBuilder {
        val self = this

        override
        fun setNonPersonalized() {
        }

        override
        fun setLocation(location: GeoLocation) {
        }

        override
        fun build(): AdRequest {
            // The request carries the builder itself as its data
            return object : AdRequest {
                override
                val requestData: Any
                    get() = self
            }
        }

    }
}
