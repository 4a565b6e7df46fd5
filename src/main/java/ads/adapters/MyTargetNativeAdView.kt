/*
 * Wraps an inflated myTarget native layout as NativeAdView2, looking each child up by id on every
 * getter call. The view keeps the NativeAd2 whose SDK ad its root view was registered with, and
 * destroy unregisters the view from that ad and forgets it. Ads whose extras are not a
 * NativeWrapper are logged and otherwise ignored.
 */
package ads.adapters

import ads.NativeAd2
import ads.NativeAdView2
import ads.mytarget.R
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import logging.Log

class MyTargetNativeAdView(private val native: View) : NativeAdView2 {
    private var currentNativeAd: NativeAd2? = null

    override fun getMediaView(): View? {
        return null
    }

    override fun bindNativeAd(nativeAd: NativeAd2) {
        // Only checks the extras type; extras that are not a NativeWrapper throw
        // ClassCastException.
        nativeAd.extras as MyTargetNativeAd.NativeWrapper
    }

    fun hasMediaView(): Boolean {
        return false
    }

    override fun getAdvertiserView(): TextView? {
        return native.findViewById(R.id.ad_advertiser)
    }

    override fun getRatingView(): RatingBar {
        return native.findViewById(R.id.ad_rating)
    }

    override fun getCallToActionView(): TextView {
        return native.findViewById(R.id.ad_headline)
    }

    override fun getBodyView(): TextView {
        return native.findViewById(R.id.ad_body)
    }

    override fun getView(): View = native

    override fun isBound(): Boolean = false

    override fun unbindNativeAd(nativeAd: NativeAd2) {
        // An ad from another network reaching this view is logged instead of thrown, and nothing
        // is recorded.
        if (nativeAd.extras !is MyTargetNativeAd.NativeWrapper) {
            Log.error(IllegalStateException("Native ad mismatch. Probably myTarget/AdMob switch"))
            return
        }
        currentNativeAd = nativeAd
        val wrapper = nativeAd.extras
        (wrapper as MyTargetNativeAd.NativeWrapper).getAd().registerView(getView())
    }

    override fun getIconView(): ImageView {
        return native.findViewById(R.id.ad_icon)
    }

    override fun getPriceView(): TextView? {
        return null
    }

    override fun getHeadlineView(): TextView {
        return native.findViewById(R.id.ad_store)
    }

    override fun getCloseButton(): Button {
        return native.findViewById(R.id.ad_call_to_action)
    }

    override fun destroy() {
        val nativeAd = currentNativeAd
        // The nullable cast lets destroy run before any ad was recorded, or twice, without
        // throwing.
        val wrapper: MyTargetNativeAd.NativeWrapper? = nativeAd?.extras as MyTargetNativeAd.NativeWrapper?
        wrapper?.getAd()?.unregisterView()
        currentNativeAd = null
    }
}
