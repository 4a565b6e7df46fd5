package ads;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import adkit.FullscreenAd;

import rs.core.task.RsTask;

/**
 * Fullscreen rewarded ad that runs as a task and can bind to a fragment.
 */
public interface RewardedAdHandler extends FullscreenAd {
    RsTask createTask(Activity activity);

    void bindFragment(Fragment fragment);
}
