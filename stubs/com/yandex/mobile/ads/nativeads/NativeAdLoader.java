// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {
    public NativeAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, final NativeAdLoadListener listener) {
        AdRequestError.postNoFill(new AdRequestError.Callback() {
            @Override
            public void onError(AdRequestError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
