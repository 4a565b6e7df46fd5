// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.nativeads;

import android.content.Context;
import android.view.View;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoFill;
import com.my.target.nativeads.banners.NativePromoBanner;

/** Every load reports "no ad" to the listener. */
public class NativeAd {
    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoFill.post(new NoFill.Callback() {
            @Override
            public void onNoAd(IAdLoadingError error) {
                if (listener != null) listener.onNoAd(error, NativeAd.this);
            }
        });
    }

    public void registerView(View view) {
    }

    public void unregisterView() {
    }

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd ad);

        void onNoAd(IAdLoadingError error, NativeAd ad);

        void onClick(NativeAd ad);

        void onShow(NativeAd ad);

        void onVideoPlay(NativeAd ad);

        void onVideoPause(NativeAd ad);

        void onVideoComplete(NativeAd ad);
    }
}
