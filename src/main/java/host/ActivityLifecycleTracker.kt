package host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import platform.AppContext
import platform.AppLifecycle

/**
 * Follows the program's activities: counts the started ones (HostApp.onActivityStarted and
 * onActivityStopped), keeps the resumed one as AppContext's activity, and marks the program
 * launched when the first one is resumed.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        HostApp.onActivityStarted()
    }

    override fun onActivityResumed(activity: Activity) {
        AppContext.setActivity(activity)
        AppLifecycle.markLaunched()
    }

    override fun onActivityPaused(activity: Activity) {
        AppContext.setActivity(null)
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop for a configuration change is followed by a new start of the same screen: no session ends.
        HostApp.onActivityStopped(!activity.isChangingConfigurations)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
