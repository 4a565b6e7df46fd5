package ads;

import android.app.Activity;

import adcore.RewardedAdCallback;

/**
 * Rewarded ad that can be shown over a given activity.
 */
public interface AppOpenAdShower extends RewardedAd {
    void show(Activity activity, RewardedAdCallback callbacks);
}
