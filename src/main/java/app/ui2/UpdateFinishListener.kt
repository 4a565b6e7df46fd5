/*
 * On a successful update-info task, except for one excluded store, shows the restart dialog when
 * install status is 11 and resumes the flow with type 1 when availability is 3; each check runs on
 * its own.
 */
package app.ui2

import platform.Platform
import platform.Store
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import update.UpdateTask

class UpdateFinishListener(
    private val task: UpdateTask,
    private val controller: AppUpdateController
): RsTask.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        if (!task.isSuccess || Platform.store == Store.HUAWEI) {
            return
        }
        val info = task.appUpdateInfo ?: throw IllegalStateException("Required value was null.")
        if (info.installStatus == 11) {
            controller.showRestartDialog()
        }
        val updateInProgress = info.updateAvailability == 3
        if (updateInProgress) {
            controller.startUpdateFlow(info, 1)
        }
    }
}
