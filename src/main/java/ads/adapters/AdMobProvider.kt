/*
 * Connects the model's ad calls to Google Mobile Ads. Each factory method maps the admob unit id
 * to this network's unit through YoModel.ad and wraps a Google object in the model's ad type.
 * enable starts the SDK before the first request.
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
import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import platform.AppContext
import platform.MpContext
import yo.lib.mp.model.YoModel

/** The AdMob network (Google Mobile Ads), the primary network; its unit ids are the admob ids. */
class AdMobProvider : AdLoaderFactory {
    override val id = "admob"
    private var initialized = false

    override fun enable() {
        // The flag makes repeat calls do nothing, so each provider initializes the SDK at most
        // once.
        if (initialized) return
        initialized = true
        MobileAds.initialize(AppContext.getContext())
    }

    override fun release() {
    }

    private fun unitId(admobUnitId: String) = YoModel.ad.resolveUnitId(id, admobUnitId)

    /**
     * The unit id is not needed here: the Google request carries no unit, and the created ads take
     * their own.
     */
    override fun createRequestBuilder(admobUnitId: String): AdRequestBuilder = AdRequestBuilderWrapper()

    override fun createInterstitial(admobUnitId: String): AdInterstitial = GoogleInterstitial(unitId(admobUnitId))

    override fun createAppOpenAd(admobUnitId: String): Ad = GoogleAppOpenAd(unitId(admobUnitId))

    override fun createRewardedAd(admobUnitId: String): RewardedAd = RewardedAdController(unitId(admobUnitId))

    override fun createNativeLoaderBuilder(context: MpContext, admobUnitId: String): AdLoaderBuilder =
        GoogleNativeAdLoader(context.androidContext(), unitId(admobUnitId))

    override fun createNativeLoader(context: Context): BannerAd = GoogleBannerAd(context)

    override fun createInterstitialLoader(context: Context): AdInterstitial? = null

    // res/ holds no layout for an AdMob native ad (a NativeAdView with the native_ad_view_* ids).
    override fun createNativeView(inflater: LayoutInflater): NativeAdView2 = error("no AdMob native ad layout")

    override fun createBannerView(inflater: LayoutInflater): NativeAdView2 = error("no AdMob native ad layout")

    /**
     * The type is passed as the width in dp that the anchored adaptive banner is sized for, in the
     * current orientation.
     */
    override fun createBannerSize(mpContext: MpContext, type: Int): ads.core.BannerSize =
        BannerSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mpContext.androidContext(), type))

    /**
     * The fixed standard banner, 320 by 50 dp.
     */
    override fun getBannerSize(): ads.core.BannerSize = BannerSize(AdSize.BANNER)
}
