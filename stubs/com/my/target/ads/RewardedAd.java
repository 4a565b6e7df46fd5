// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.ads;

import android.content.Context;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoFill;

/** Every load reports "no ad"; show does nothing, since nothing is ever loaded. */
public class RewardedAd {
    private RewardedAdListener listener;

    public RewardedAd(int slotId, Context context) {
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoFill.post(new NoFill.Callback() {
            @Override
            public void onNoAd(IAdLoadingError error) {
                if (listener != null) listener.onNoAd(error, RewardedAd.this);
            }
        });
    }

    public void show() {
    }

    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(IAdLoadingError error, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);

        void onDisplay(RewardedAd ad);
    }
}
