/*
 * Creates an RsTask tied to an activity and can be bound to a fragment.
 */
package ads;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import rs.core.task.RsTask;

public interface RewardedAdHandler {
    RsTask createTask(Activity activity);

    void bindFragment(Fragment fragment);
}
