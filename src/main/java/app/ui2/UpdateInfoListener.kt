/*
 * Checks the info fetched by startUpdateSession. It either starts the update flow with the
 * requested type or reports an error to the controller's callback and clears that callback. A
 * failed task returns without calling the callback.
 */
package app.ui2

import i18n.Localizer
import platform.Platform
import platform.Store
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import update.UpdateTask

class UpdateInfoListener(
    private val task: UpdateTask,
    private val controller: AppUpdateController,
    private val updateType: Int
) : RsTask.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        if (!task.isSuccess) {
            return
        }
        val info = task.appUpdateInfo ?: throw IllegalStateException("Required value was null.")
        // Only availability 2 proceeds; any other value ends the session with an error.
        val available = info.updateAvailability == 2
        if (!available) {
            p("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=${info.updateAvailability}")
            val callback = controller.resultCallback ?: throw IllegalStateException("Required value was null.")
            callback.invoke(RsError("error", Localizer.translate("Error")))
            controller.resultCallback = null
            return
        }
        val updateTypeAllowed = info.isUpdateTypeAllowed(updateType)
        if (!updateTypeAllowed) {
            severe("Update type is not allowed, updateType=$updateType")
            val callback = controller.resultCallback ?: throw IllegalStateException("Required value was null.")
            callback.invoke(RsError("error", Localizer.translate("Error")))
            controller.resultCallback = null
            return
        }
        // For the excluded store value nothing further happens and the callback is not called.
        if (Platform.store != Store.HUAWEI) {
            controller.startUpdateFlow(info, updateType)
        }
    }
}
