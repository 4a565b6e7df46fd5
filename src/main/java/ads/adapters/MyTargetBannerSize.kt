/*
 * Wraps a myTarget banner size and fills in its width and height through DisplayUtil.dpToPx.
 */
package ads.adapters

import ads.core.BannerSize
import com.my.target.ads.MyTargetView
import display.DisplayUtil

class MyTargetBannerSize(adSize: MyTargetView.AdSize) : BannerSize(adSize) {
    init {
        // BannerSize starts both sizes at 0, so they stay 0 unless set here.
        width = DisplayUtil.dpToPx(adSize.width)
        height = DisplayUtil.dpToPx(adSize.height)
    }
}
