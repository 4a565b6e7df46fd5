/*
 * Binds a NativeAd2, whose extras hold a Yandex NativeAd, into a Yandex NativeAdView by giving
 * each child view found through ViewIds its role in the SDK binder. After binding, the media view
 * is hidden on tablets in landscape and shown otherwise. The getters look each child view up on
 * the same root by id at every call, so they keep no view state of their own.
 */
package ads.adapters

import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import ads.NativeAd2
import ads.NativeAdView2
import device.Device
import adviews.ViewIds
import platform.AppContext

internal class NativeAdViewBinder2(private val native: View): NativeAdView2 {
    /**
     * Reports true unconditionally, even before bindNativeAd has run.
     */
    override fun isBound(): Boolean = true

    /**
     * Keeps the last bound ad; destroy clears it, and no other code here reads it.
     */
    private var boundAd: NativeAd2? = null

    override fun bindNativeAd(nativeAd: NativeAd2) {
        boundAd = nativeAd

        // The cast throws ClassCastException unless the view given to the constructor is a Yandex
        // NativeAdView.
        val adView: NativeAdView = native as NativeAdView

        // findViewById returns null for an id the layout lacks, and that null is passed to the
        // builder as it is.
        val adViewBinder = NativeAdViewBinder.Builder(adView)
                .setAgeView(adView.findViewById<TextView?>(ViewIds.age))
                .setBodyView(adView.findViewById<TextView?>(ViewIds.body))
                .setCallToActionView(adView.findViewById<TextView?>(ViewIds.callToAction))
                .setDomainView(adView.findViewById<TextView?>(ViewIds.domain))
                .setFaviconView(adView.findViewById<ImageView?>(ViewIds.favicon))
                .setFeedbackView(adView.findViewById<ImageView?>(ViewIds.feedback))
                .setIconView(adView.findViewById<ImageView?>(ViewIds.icon))
                .setMediaView(adView.findViewById<com.yandex.mobile.ads.nativeads.MediaView?>(ViewIds.media))
                .setPriceView(adView.findViewById<TextView?>(ViewIds.price))
                .setRatingView(adView.findViewById<View?>(ViewIds.rating))
                .setReviewCountView(adView.findViewById<TextView?>(ViewIds.reviewCount))
                .setSponsoredView(adView.findViewById<TextView?>(ViewIds.sponsored))
                .setTitleView(adView.findViewById<TextView?>(ViewIds.title))
                .setWarningView(adView.findViewById<TextView?>(ViewIds.warning)).build()

        // The orientation comes from the application context's current configuration, so it is the
        // one in effect at bind time.
        val orientation = AppContext.getContext().resources.configuration.orientation

        (nativeAd.extras as NativeAd).bindNativeAd(adViewBinder)

        // Example: a tablet in landscape gets View.GONE, so the media view takes no space; a phone
        // in either orientation, or a tablet in portrait, gets View.VISIBLE.
        val visibility = if (Device.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE
        // Typed as non-null MediaView, so a layout without a media view under this id throws here.
        adView.findViewById<MediaView>(ViewIds.media).visibility = visibility
    }

    /**
     * Leaves the SDK binding in place; only destroy clears the stored ad.
     */
    override fun unbindNativeAd(nativeAd: NativeAd2) {
    }

    override fun destroy() {
        boundAd = null
    }

    override fun getView(): View? = native

    override fun getHeadlineView(): TextView? = native.findViewById(ViewIds.title)

    /**
     * Non-null return type, so the call throws if the lookup finds no view.
     */
    override fun getBodyView(): TextView = native.findViewById(ViewIds.body)

    override fun getCallToActionView(): TextView = native.findViewById(ViewIds.title)

    override fun getAdvertiserView(): TextView = native.findViewById(ViewIds.reviewCount)

    override fun getIconView(): ImageView = native.findViewById(ViewIds.icon)

    /**
     * Always null: no price view is exposed.
     */
    override fun getPriceView(): TextView? = null

    override fun getRatingView(): RatingBar = native.findViewById(ViewIds.rating)

    override fun getCloseButton(): Button = native.findViewById(ViewIds.callToAction)

    override fun getMediaView(): View? = null
}
