// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads), not served here: loads no ad.
// Only the members the project's code calls.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Container for a native ad's views; it registers them and shows no ad. */
public class NativeAdView extends FrameLayout {
    private View advertiserView;
    private View mediaView;
    private View priceView;
    private View starRatingView;
    private View iconView;
    private View callToActionView;
    private View bodyView;
    private View headlineView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getMediaView() { return mediaView; }
    public void setMediaView(View view) { mediaView = view; }
    public View getPriceView() { return priceView; }
    public void setPriceView(View view) { priceView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }

    /**
     * Empty in this stub, unlike the Google Mobile Ads NativeAdView, which binds the ad to the
     * registered asset views to track impressions and clicks.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }

    public void destroy() {
    }
}
