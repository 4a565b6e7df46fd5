package ads;

import android.app.Activity;

import adkit.AppOpenAd;
import adkit.AppOpenCallbacks;

/**
 * App-open ad that can be shown over a given activity.
 */
public interface AppOpenAdShower extends AppOpenAd {
    void show(Activity activity, AppOpenCallbacks callbacks);
}
