package file

import locator.PathLocator
import rs.core.RsError
import rs.core.task.RsTask

/**
 * Reads the bytes of one file ("folder/name" or "archive.zip:name"); data stays null when the read
 * fails, and the task then finishes with an error.
 */
class FileDataTask(val path: String) : RsTask() {
    var data: ByteArray? = null

    init {
        name = "FileDataTask, $path"
    }

    override fun doStart() {
        try {
            data = PathLocator(path).readBytes()
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "File read failed, $path", e.toString()))
            return
        }
        done()
    }
}
