package update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import rs.core.event.EventSignal

/** The app's access to Google Play's in-app updates: info requests, the update flow, install states. */
class UpdateManager(context: Context, private val manager: AppUpdateManager = AppUpdateManagerFactory.create(context)) {

    /** Dispatches the install status (Play's InstallStatus number) of each state of a download the store runs. */
    val installStateSignal = EventSignal()

    private val stateListener = InstallStateUpdatedListener { installStateSignal.dispatch(it.installStatus()) }

    init {
        manager.registerListener(stateListener)
    }

    fun createInfoTask(): UpdateTask = UpdateTask(manager.appUpdateInfo)

    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        manager.startUpdateFlowForResult(info.info, updateType, activity, requestCode)
    }

    /** The store's update screen has closed; a flexible download goes on and reports through installStateSignal. */
    fun onUpdateFlowFinished() {
    }

    /** Installs a downloaded update; Play restarts the app into it. */
    fun completeUpdate(updateType: Int) {
        manager.completeUpdate()
    }

    fun dispose() {
        manager.unregisterListener(stateListener)
    }
}
