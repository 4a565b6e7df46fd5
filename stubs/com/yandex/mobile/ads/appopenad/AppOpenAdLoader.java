// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class AppOpenAdLoader {
    public AppOpenAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, final AppOpenAdLoadListener listener) {
        AdRequestError.postNoFill(new AdRequestError.Callback() {
            @Override
            public void onError(AdRequestError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
