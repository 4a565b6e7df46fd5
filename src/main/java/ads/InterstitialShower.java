package ads;

import android.app.Activity;

import adkit.InterstitialAd;
import adkit.InterstitialCallbacks;

/**
 * Interstitial ad that can be shown over a given activity.
 */
public interface InterstitialShower extends InterstitialAd {
    /**
     * Shows the ad over the activity and reports events through the callbacks.
     */
    void show(Activity activity, InterstitialCallbacks callbacks);
}
