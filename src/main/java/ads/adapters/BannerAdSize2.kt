/*
 * Stores a banner size in pixels, converting the layout's dp width and height through
 * DisplayUtil.dpToPx.
 */
package ads.adapters

import ads.core.BannerAdSize
import banner.BannerLayout
import display.DisplayUtil

class BannerAdSize2(private val adSize: BannerLayout.Size) : BannerAdSize(adSize) {
    init {
        width = DisplayUtil.dpToPx(adSize.width)
        height = DisplayUtil.dpToPx(adSize.height)
    }
}
