package yo.lib.mp.model.appdata

import app.download.HttpFileDownloadTask
import app.system.SystemContext
import rs.core.file.RsFile
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import java.io.File

/**
 * Gets the appdata file [serverPath] ("flag/256/us.png") into the app's files: a copy there younger
 * than [maxAgeMs] is used as it is, else it is downloaded from the appdata server. [resultFile] is
 * the file once the task succeeds. [fileVersion] goes with the request, so that a new version of
 * the file is not answered from an HTTP cache.
 */
class AppdataFileDownloadTask(val serverPath: String, private val maxAgeMs: Long) : CompositeTask() {
    var fileVersion = 0

    var resultFile: RsFile? = null
        private set

    private val localFile: File
        get() = File(File(SystemContext.requireInstance().appContext.filesDir, "appdata"), serverPath)

    override fun doInit() {
        super.doInit()
        val file = localFile
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs) {
            resultFile = RsFile(file.path)
            return
        }
        val url = AppdataServer.getServerUrl(serverPath) + "/" + serverPath + "?v=" + fileVersion
        val download = HttpFileDownloadTask(url, checkNotNull(file.parentFile).path)
        download.onFinishCallback = { _: TaskEvent ->
            if (download.isSuccess) resultFile = download.resultFile
        }
        add(download)
    }
}
