/*
 * Wraps a Google AdSize and sets the inherited width and height to its dp size converted to
 * pixels.
 */
package ads.adapters

import com.google.android.gms.ads.AdSize
import display.DisplayUtil

internal class BannerSize(private val adSize: AdSize): ads.core.BannerSize(adSize) {
    init {
        width = DisplayUtil.dpToPx(adSize.width)
        height = DisplayUtil.dpToPx(adSize.height)
    }
}
