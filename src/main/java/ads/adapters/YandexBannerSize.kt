/*
 * Fills the base size's width and height in pixels from the Yandex size's dp values.
 */
package ads.adapters

import com.yandex.mobile.ads.banner.BannerAdSize
import ads.core.BannerSize
import display.DisplayUtil

class YandexBannerSize(private val adSize: BannerAdSize): BannerSize(adSize) {
    init {
        width = DisplayUtil.dpToPx(adSize.width)
        height = DisplayUtil.dpToPx(adSize.height)
    }
}
