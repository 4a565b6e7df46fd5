package ads

import ads.core.AdRequest
import ads.core.BannerSize
import android.view.View

/**
 * One banner of an ad network: its view, unit id and size, a load, and the listener that hears
 * whether it loaded; adType is the network id its unit id is resolved for.
 */
abstract class BannerAd(val adType: String) {
    abstract val view: View

    /** The mediation adapter that served the banner, when the network tells it. */
    open val mediationAdapter: String?
        get() = null

    abstract fun setUnitId(value: String)

    abstract fun setAdSize(size: BannerSize?)

    abstract fun setAdListener(listener: AdListener?)

    abstract fun loadAd(request: AdRequest)

    abstract fun setVisible(visible: Boolean)

    abstract fun destroy()

    abstract fun pause()

    abstract fun resume()

    /** Active banners may refresh themselves; networks without refresh control ignore it. */
    open fun setActive(value: Boolean) {}

    /** Refresh rate in the network's unit; networks without refresh control ignore it. */
    open fun setRefreshRate(value: Int) {}
}
