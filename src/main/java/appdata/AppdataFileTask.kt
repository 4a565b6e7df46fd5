package appdata

import app.download.HttpFileDownloadTask
import app.system.SystemContext
import rs.core.file.RsFile
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Gets the file [fileName] of the appdata folder [basePath] into the app's files; a zip is
 * unpacked into a folder of its name. A copy already there is used as it is. Then
 * [createLoadTasks] adds the tasks that read it from [getFileLocation]. [priority] orders the
 * download among the landscape's other loads.
 */
open class AppdataFileTask(val fileName: String, val priority: Int, val basePath: String) : CompositeTask() {
    /** True when the user asked for this download. */
    var manual = false

    private val targetDir: File
        get() = File(SystemContext.requireInstance().appContext.filesDir, basePath)

    private val isZip: Boolean
        get() = fileName.endsWith(".zip")

    /** The downloaded file, or the folder a zip was unpacked into. */
    fun getFileLocation(): RsFile = RsFile(File(targetDir, fileName.removeSuffix(".zip")).path)

    /** Url of the appdata folder [basePath]. */
    protected open fun buildUrl(basePath: String): String = basePath

    protected open fun createLoadTasks() {}

    /** True when the file is on this device already. */
    protected open fun isCached(): Boolean = File(getFileLocation().getPath()).exists()

    override fun doInit() {
        super.doInit()
        if (isCached()) {
            createLoadTasks()
            return
        }
        val download = HttpFileDownloadTask(buildUrl(basePath) + "/" + fileName, targetDir.path)
        download.manual = manual
        download.onFinishCallback = { _: TaskEvent ->
            val file = download.resultFile
            if (download.isSuccess && file != null) {
                if (isZip) unzip(File(file.getPath()), File(getFileLocation().getPath()))
                createLoadTasks()
            }
        }
        add(download)
    }

    private fun unzip(zip: File, dir: File) {
        dir.mkdirs()
        ZipInputStream(zip.inputStream()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val out = File(dir, entry.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    entry = input.nextEntry
                    continue
                }
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { input.copyTo(it) }
                }
                entry = input.nextEntry
            }
        }
        zip.delete()
    }
}
