package ads.adapters

import ads.NativeAd
import ads.NativeAdView
import ads.mytarget.R
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import logging.Log

class MyTargetNativeAdView(private val native: View) : NativeAdView {
    private var currentNativeAd: NativeAd? = null

    override fun getMediaView(): View? {
        return null
    }

    override fun populate(nativeAd: NativeAd) {
        // This only checks the type and throws ClassCastException on a mismatch. No view content
        // is set here.
        nativeAd.native as MyTargetNativeAd.NativeWrapper
    }

    override fun hasMediaView(): Boolean {
        return false
    }

    override fun getAdvertiserView(): TextView? {
        return native.findViewById(R.id.ad_advertiser)
    }

    override fun getStarRatingView(): RatingBar {
        return native.findViewById(R.id.ad_rating)
    }

    override fun getHeadlineView(): TextView {
        return native.findViewById(R.id.ad_headline)
    }

    override fun getBodyView(): TextView {
        return native.findViewById(R.id.ad_body)
    }

    override val view: View
        get() = native

    override fun register(nativeAd: NativeAd) {
        // An ad from another network is logged and skipped, so currentNativeAd keeps its earlier
        // value.
        if (nativeAd.native !is MyTargetNativeAd.NativeWrapper) {
            Log.error(IllegalStateException("Native ad mismatch. Probably myTarget/AdMob switch"))
            return
        }
        currentNativeAd = nativeAd
        val wrapper = nativeAd.native
        (wrapper as MyTargetNativeAd.NativeWrapper).getAd().registerView(view)
    }

    override fun getIconView(): ImageView {
        return native.findViewById(R.id.ad_icon)
    }

    override fun getPriceView(): TextView? {
        return null
    }

    override fun getStoreView(): TextView {
        return native.findViewById(R.id.ad_store)
    }

    override fun getCallToActionView(): Button {
        return native.findViewById(R.id.ad_call_to_action)
    }

    override fun destroy() {
        val nativeAd = currentNativeAd
        // A safe cast to a nullable type. If no ad was registered, nothing is released.
        val wrapper: MyTargetNativeAd.NativeWrapper? = nativeAd?.native as MyTargetNativeAd.NativeWrapper?
        wrapper?.getAd()?.unregisterView()
        currentNativeAd = null
    }
}
