package apphost

import activityui.ActivityUi
import android.app.Activity

/** Makes the ActivityUi of an activity; the host sets one on AppHost. */
abstract class ActivityUiFactory {
    abstract fun create(activity: Activity): ActivityUi
}
