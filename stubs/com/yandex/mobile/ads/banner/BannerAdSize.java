// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.banner;

import android.content.Context;

/** Banner size in dp. */
public class BannerAdSize {
    private final int width;
    private final int height;

    BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A sticky banner as wide as given; its height is the standard 50 dp. */
    public static BannerAdSize sticky(Context context, int width) {
        return new BannerAdSize(width, 50);
    }

    public static BannerAdSize fixed(Context context, int width, int height) {
        return new BannerAdSize(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
