package ads

import ads.core.AdLoaderBuilder
import ads.core.AdRequestBuilder
import ads.core.BannerSize
import platform.MpContext

/**
 * One ad network as the model sees it: its id ("admob", "yandex", "myTarget"), enable() to start
 * its SDK before the first request, and the banner size it serves for a window width in dp.
 */
interface AdProvider {
    val id: String

    fun enable()

    fun createBannerSize(mpContext: MpContext, type: Int): BannerSize

    /** A request builder for the network's unit that stands for the given admob unit id. */
    fun createRequestBuilder(admobUnitId: String): AdRequestBuilder

    fun createInterstitial(admobUnitId: String): AdInterstitial

    fun createAppOpenAd(admobUnitId: String): Ad

    fun createRewardedAd(admobUnitId: String): RewardedAd

    fun createNativeLoaderBuilder(context: MpContext, admobUnitId: String): AdLoaderBuilder
}
