/*
 * Displayable ad that can be shown on a given Android activity.
 */
package ads;

import android.app.Activity;

import adkit.DisplayableAd;

public interface AdDisplayer extends DisplayableAd {
    void display(Activity activity);
}
