package activityui

import android.app.Activity

/** The host's UI services for one activity (dialogs, toasts, permission requests run in it). */
open class ActivityUi(val activity: Activity)
