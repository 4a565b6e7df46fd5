/*
 * Wraps a MyTargetView as the app's BannerAd: callers set a size and a numeric unit id, attach a
 * listener, then call loadAd, and the view's SDK callbacks reach the app's AdListener through an
 * adapter. loadAd does not read its request, so slot id and size must already be set on the view.
 */
package ads.adapters

import ads.BannerAd
import ads.AdListener
import ads.core.AdRequest
import ads.core.BannerSize
import android.content.Context
import android.view.View
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

class MyTargetBannerAd(private val context: Context) : BannerAd("myTarget") {
    private val myTargetView = MyTargetView(context)
    private lateinit var size: BannerSize
    /**
     * Starts true to match a freshly created view, so a first setVisible(true) does nothing.
     */
    private var visible = true

    fun setId(id: Int) {
        myTargetView.id = id
    }

    override
    val view: View
        get() = myTargetView

    override
    fun destroy() {
        myTargetView.destroy()
    }

    override
    fun loadAd(request: AdRequest) {
        myTargetView.load()
    }

    override
    fun setAdSize(size: BannerSize?) {
        if (size == null) {
            throw IllegalStateException("Required value was null.")
        }
        this.size = size
        // The BannerSize must wrap a MyTargetView.AdSize, as MyTargetBannerSize does; a size from
        // another network fails this cast.
        myTargetView.setAdSize(size.native as MyTargetView.AdSize)
    }

    override
    fun setUnitId(value: String) {
        // The unit id must be a decimal integer string: "12345" becomes slot 12345, anything else
        // throws NumberFormatException.
        myTargetView.setSlotId(value.toInt())
    }

    override
    fun setVisible(visible: Boolean) {
        if (this.visible == visible) {
            return
        }
        this.visible = visible
        // INVISIBLE rather than GONE, so a hidden banner keeps its layout space.
        myTargetView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override
    fun resume() {
    }

    override
    fun pause() {
    }

    fun getUnitId(): String? {
        return null
    }

    override
    fun setAdListener(listener: AdListener?) {
        if (listener == null) {
            myTargetView.setListener(null)
            return
        }
        val bannerListenerAdapter = BannerListenerAdapter(listener)
        myTargetView.setListener(bannerListenerAdapter)
    }

    internal class BannerListenerAdapter(private val delegate: AdListener) : MyTargetView.MyTargetViewListener {
        override
        fun onLoad(myTargetView: MyTargetView) {
            delegate.onAdLoaded()
        }

        override
        fun onNoAd(p0: IAdLoadingError, p1: MyTargetView) {
            // Every no-ad outcome is reported with error code 1 whatever the SDK error was; only
            // its message is passed on.
            delegate.onAdFailedToLoad(1, p0.message)
        }

        override
        fun onClick(myTargetView: MyTargetView) {
            delegate.onAdClicked()
        }

        override
        fun onShow(myTargetView: MyTargetView) {
            delegate.onAdOpened()
        }
    }
}
