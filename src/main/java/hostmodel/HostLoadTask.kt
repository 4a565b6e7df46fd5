package hostmodel

import host.HostApp
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.system.SystemContext
import yo.lib.mp.model.RemoteConfigLoadTask
import yo.lib.mp.model.YoModel

/**
 * The host's load: the remote config defaults (res/raw/remote_config_defaults.xml), then the
 * model's load task (options, home location). When it ends without error the
 * host model is attached to HostApp, before HostApp handles the finish.
 */
class HostLoadTask : CompositeTask() {
    init {
        name = "HostLoadTask"
        add(RemoteConfigLoadTask { SystemContext.requireInstance().appContext.resources.openRawResource(yo.app.R.raw.remote_config_defaults) }, true, "successive")
        add(YoModel.loadTask, false, "successive")
    }

    override fun doFinish(e: TaskEvent) {
        if (error == null) {
            HostApp.attachModel(HostModel())
        }
    }
}
