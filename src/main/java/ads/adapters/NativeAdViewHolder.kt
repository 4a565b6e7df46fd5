/*
 * Adapts a Google NativeAdView to the NativeAdView2 interface. The constructor registers each
 * asset subview on the NativeAdView by layout id, and the getters return those subviews cast to
 * the widget types the interface expects. unbindNativeAd attaches the Google ad carried in
 * NativeAd2's extras.
 */
package ads.adapters

import ads.NativeAd2
import ads.NativeAdView2
import ads.ui.R
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import logging.Log

class NativeAdViewHolder(private val nativeAdView: NativeAdView) : NativeAdView2 {
    private var loaded = false

    /**
     * Registering asset views lets the SDK tie clicks and impressions to them, and it must happen
     * before setNativeAd.
     */
    init {
        nativeAdView.advertiserView = nativeAdView.findViewById(R.id.native_ad_view_advertiser)
        nativeAdView.mediaView = nativeAdView.findViewById(R.id.native_ad_view_media)
        nativeAdView.priceView = nativeAdView.findViewById(R.id.native_ad_view_price)
        nativeAdView.starRatingView = nativeAdView.findViewById(R.id.native_ad_view_star)
        nativeAdView.iconView = nativeAdView.findViewById(R.id.native_ad_view_icon)
        nativeAdView.callToActionView = nativeAdView.findViewById(R.id.native_ad_view_cta)
        nativeAdView.bodyView = nativeAdView.findViewById(R.id.native_ad_view_body)
        nativeAdView.headlineView = nativeAdView.findViewById(R.id.native_ad_view_headline)
    }

    override fun getMediaView(): View = checkNotNull(nativeAdView.advertiserView)
    override fun getAdvertiserView(): TextView? = null

    override fun bindNativeAd(nativeAd: NativeAd2) {  TODO() }

    override fun isBound(): Boolean = loaded

    override fun getHeadlineView(): TextView = nativeAdView.findViewById(R.id.native_ad_view_attribution)

    override fun destroy() {
        nativeAdView.destroy()
    }

    /**
     * Each cast throws if the layout lacks the view or holds another widget type, so the layout
     * must supply matching widgets.
     */
    override fun getBodyView(): TextView = nativeAdView.bodyView as TextView

    override fun getRatingView(): RatingBar = nativeAdView.starRatingView as RatingBar

    override fun getView(): View = nativeAdView

    override fun unbindNativeAd(nativeAd: NativeAd2) {
        // Extras of any other type are logged as a native ad mismatch, and the view keeps whatever
        // ad it had before.
        if (nativeAd.getExtras() !is NativeAd) {
            Log.error(IllegalStateException("Native ad mismatch. Probably myTarget/AdMob switch"))
            return
        }
        nativeAdView.setNativeAd(nativeAd.getExtras() as NativeAd)
    }

    override fun getIconView(): ImageView = nativeAdView.iconView as ImageView

    override fun getPriceView(): TextView = nativeAdView.priceView as TextView

    override fun getCallToActionView(): TextView = nativeAdView.headlineView as TextView

    override fun getCloseButton(): Button = nativeAdView.callToActionView as Button

}
