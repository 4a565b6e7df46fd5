package hostmodel

import host.HostApp
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * The host's load: the model's load task (options, home location). When it ends without error the
 * host model is attached to HostApp, before HostApp handles the finish.
 */
class HostLoadTask : CompositeTask() {
    init {
        name = "HostLoadTask"
        add(YoModel.loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        if (error == null) {
            HostApp.attachModel(HostModel())
        }
    }
}
