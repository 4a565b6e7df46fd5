// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which no
// repository here serves: the store's update service. It answers "no update available" unless a
// test's own call sets another answer; it downloads nothing, so no install state ever changes.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateManager internal constructor() {
    /** The store's answer, delivered on the main thread as Play delivers it. */
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forResult(answer)

    fun registerListener(listener: InstallStateUpdatedListener) {}

    fun unregisterListener(listener: InstallStateUpdatedListener) {}

    /** Play would show its update screen; here the flow counts as started when the type is allowed. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean =
        info.isUpdateTypeAllowed(appUpdateType)

    fun completeUpdate(): Task<Void?> = Tasks.forResult(null)

    companion object {
        /** What the store answers: no update available (1), install status unknown (0), no update type allowed. */
        @JvmStatic
        var answer = AppUpdateInfo(1, 0, emptySet())
    }
}
