/*
 * Serializes the object on the calling thread, writes it on the Clock.io thread, and posts the
 * outcome back to the task's thread controller.
 */
package rs.core.json

import app.thread.Clock
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.task.RsTask
import java.io.File

/** Writes a JSON object to a file, off the calling thread; finishes on the task's thread. */
open class JsonTask(val path: String, val json: JsonObject) : RsTask() {
    override fun doStart() {
        val text = json.toString()
        Clock.io.post {
            val failure = runCatching {
                val file = File(path)
                file.absoluteFile.parentFile?.mkdirs()
                val temp = File(file.absolutePath + ".tmp")
                temp.writeText(text)
                // When renaming the temp file over the target fails, the text is written straight
                // to the file and the temp file is deleted.
                if (!temp.renameTo(file)) {
                    file.writeText(text)
                    temp.delete()
                }
            }.exceptionOrNull()
            threadController.post {
                if (failure == null) done() else errorFinish(RsError("jsonWrite", "Can't write $path", failure.message))
            }
        }
    }
}
