/*
 * Adapts the Yandex ads SDK to the AdLoaderFactory contract. enable initializes the SDK at most
 * once per instance, and the factory methods map the AdMob-style unit id through
 * YoModel.ad.resolveUnitId and pass the resulting string to a Yandex-backed request builder,
 * app-open ad, rewarded ad or native loader. Unit ids stay strings here, and requests carry real
 * Yandex requests. Interstitials are not provided: one factory returns null and the other throws.
 */
package ads.adapters

import ads.Ad
import ads.AdInterstitial
import ads.AdLoaderFactory
import ads.BannerAd
import ads.NativeAdView2
import ads.RewardedAd
import ads.core.AdLoaderBuilder
import ads.core.AdRequestBuilder
import ads.core.BannerSize
import ads.yandex.R
import android.content.Context
import android.view.LayoutInflater
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.YandexAds
import platform.AppContext
import platform.MpContext
import rs.core.MpLogger
import yo.lib.mp.model.YoModel

class YandexAdNetwork: AdLoaderFactory {
    override val id = "yandex"
    private var initialized = false

    override fun enable() {
        // The flag is set before initializing, so repeated enable calls do nothing even if
        // initialization has not finished.
        if (!initialized) {
            initialized = true
            // When MpLogger.rd is true the SDK is not initialized, yet the flag stays set, so
            // later calls do not retry.
            if (!MpLogger.rd) {
                YandexAds.initialize(AppContext.getContext()) { onSdkInitialized() }
            }
        }
    }

    override fun release() {
    }

    override fun createNativeView(layoutInflater: LayoutInflater): NativeAdView2 {
        // The root of yandex_native_ad must be a Yandex NativeAdView or this cast throws
        // ClassCastException.
        val nativeAdView = layoutInflater.inflate(R.layout.yandex_native_ad, null) as com.yandex.mobile.ads.nativeads.NativeAdView
        return NativeAdViewBinder2(nativeAdView)
    }

    override fun createRequestBuilder(admobUnitId: String): AdRequestBuilder {
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        return YandexAdRequestBuilder(unitIdValue)
    }

    override fun createNativeLoader(context: Context): BannerAd {
        return YandexBannerAd(context)
    }

    override fun createInterstitialLoader(context: Context): AdInterstitial? {
        return null
    }

    override fun createBannerView(layoutInflater: LayoutInflater): NativeAdView2? {
        TODO("no")
    }

    override fun createAppOpenAd(admobUnitId: String): Ad {
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        return YandexAppOpenAd(unitIdValue)
    }

    override fun createRewardedAd(admobUnitId: String): RewardedAd {
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        return YandexRewardedAd(unitIdValue)
    }

    fun createRewardedLoader(admobUnitId: String): RewardedAd {
        TODO("no")
    }

    /** Interstitials are served by the primary network only. */
    override fun createInterstitial(admobUnitId: String): AdInterstitial {
        throw UnsupportedOperationException("yandex serves no interstitial here")
    }

    override fun createNativeLoaderBuilder(context: MpContext, admobUnitId: String): AdLoaderBuilder {
        val unitIdValue = YoModel.ad.resolveUnitId(id, admobUnitId)
        val adLoaderBuilder = YandexNativeAdLoader(context.androidContext(), unitIdValue)
        return adLoaderBuilder
    }

    override fun createBannerSize(mpContext: MpContext, type: Int): BannerSize {
        // Passes type straight to the SDK's sticky size calculation for this context.
        val size = BannerAdSize.sticky(mpContext.androidContext(), type)
        return YandexBannerSize(size)
    }

    override fun getBannerSize(): BannerSize {
        // Fixed 320x50 in dp; YandexBannerSize converts it to pixels.
        val size = BannerAdSize.fixed(AppContext.getContext(), 320, 50)
        return YandexBannerSize(size)
    }

    companion object {
        private fun onSdkInitialized() {
        }
    }
}
