/*
 * Builds the remote-config load as a composite task with up to two successive steps. The defaults
 * task runs first, and when it finishes the remote config is marked loaded. Only when a download
 * is required is a download task added, wrapped in a timeout.
 */
package yo.lib.mp.model

import config.DefaultsXmlLocator
import rs.core.MpLogger
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TimeoutTask

class RemoteConfigLoadTask(private val defaultsXmlLocator: DefaultsXmlLocator) : CompositeTask() {
    override fun doInit() {
        val model = YoModel
        val service = model.remoteConfig.service
        service.setDebug(MpLogger.rd)

        val task = service.createDefaultsTask(defaultsXmlLocator)
        task.onFinishCallback = {
            model.remoteConfig.setLoaded(true)
        }
        add(task, true, "successive")

        if (!model.remoteConfig.isDownloadRequired) return

        var downloadTask = model.remoteConfig.createDownloadTask()
        // A config downloaded before gets timeout 0, which also skips the timeout logging below. A
        // first download gets 3000 and logs a severe message if it times out.
        val timeout : Long = if (model.remoteConfig.wasDownloaded) 0 else 3000
        val timeoutTask = TimeoutTask(timeout, downloadTask)
        if (timeout != 0L) {
            timeoutTask.onFinishCallback = { _ ->
                if (timeoutTask.timedOut) {
                    severe("RemoteConfigDownloadTask timeout")
                }
            }
        }
        add(timeoutTask, true, "successive")
    }
}
