// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAdViewBinder {
    NativeAdViewBinder() {
    }

    public static class Builder {
        public Builder(NativeAdView nativeAdView) {
        }

        /**
         * Each setter ignores its view and build() gives an empty binder, whereas the Yandex SDK
         * builder keeps these views for binding the ad.
         */
        public Builder setAgeView(TextView view) { return this; }
        public Builder setBodyView(TextView view) { return this; }
        public Builder setCallToActionView(TextView view) { return this; }
        public Builder setDomainView(TextView view) { return this; }
        public Builder setFaviconView(ImageView view) { return this; }
        public Builder setFeedbackView(ImageView view) { return this; }
        public Builder setIconView(ImageView view) { return this; }
        public Builder setMediaView(MediaView view) { return this; }
        public Builder setPriceView(TextView view) { return this; }
        public Builder setRatingView(View view) { return this; }
        public Builder setReviewCountView(TextView view) { return this; }
        public Builder setSponsoredView(TextView view) { return this; }
        public Builder setTitleView(TextView view) { return this; }
        public Builder setWarningView(TextView view) { return this; }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder();
        }
    }
}
