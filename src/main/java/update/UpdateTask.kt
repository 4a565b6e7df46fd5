package update

import com.google.android.gms.tasks.Task
import rs.core.RsError
import rs.core.task.RsTask

/**
 * The store's answer to an update info request. Play sends the request when it is made (as
 * UpdateManager.createInfoTask does), so this task finishes when the store answers, started or not.
 */
class UpdateTask(request: Task<com.google.android.play.core.appupdate.AppUpdateInfo>) : RsTask() {
    var appUpdateInfo: AppUpdateInfo? = null
        private set

    init {
        request.addOnSuccessListener {
            appUpdateInfo = AppUpdateInfo(it)
            done()
        }
        request.addOnFailureListener { errorFinish(RsError("error", it.message)) }
    }
}
