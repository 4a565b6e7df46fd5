/*
 * Ad shown over an activity, reporting its events to an AppOpenAdCallback.
 */
package ads;

import android.app.Activity;

import adcore.AppOpenAdCallback;

public interface InterstitialShower extends Ad {
    void show(Activity activity, AppOpenAdCallback callbacks);
}
