package ads.core

import banner.BannerLayout

/** A banner's size in pixels, for a layout size given in dp (BannerAdSize2 converts it). */
open class BannerAdSize(size: BannerLayout.Size) {
    var width = size.width
    var height = size.height
}
