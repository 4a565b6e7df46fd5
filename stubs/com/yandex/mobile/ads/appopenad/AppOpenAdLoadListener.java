// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.appopenad;

import com.yandex.mobile.ads.common.AdRequestError;

public interface AppOpenAdLoadListener {
    void onAdLoaded(AppOpenAd appOpenAd);

    void onAdFailedToLoad(AdRequestError error);
}
