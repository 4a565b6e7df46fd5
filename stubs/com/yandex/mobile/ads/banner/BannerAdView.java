// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** Banner view that stays empty: every load reports "no fill" to the listener. */
public class BannerAdView extends FrameLayout {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setAdSize(BannerAdSize size) {
    }

    public void loadAd(AdRequest request) {
        AdRequestError.postNoFill(new AdRequestError.Callback() {
            @Override
            public void onError(AdRequestError error) {
                if (listener != null) listener.onAdFailedToLoad(error);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
