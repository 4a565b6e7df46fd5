// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {
    Float getRating();

    String getTitle();

    String getBody();

    NativeAdImage getIcon();

    String getCallToAction();

    String getAge();

    String getReviewCount();
}
