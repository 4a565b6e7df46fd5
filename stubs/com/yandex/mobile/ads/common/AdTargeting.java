// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.common;

import android.location.Location;

public class AdTargeting {
    AdTargeting() {
    }

    public static class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public AdTargeting build() {
            return new AdTargeting();
        }
    }
}
