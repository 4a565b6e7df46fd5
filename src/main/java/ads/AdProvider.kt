package ads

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
}
