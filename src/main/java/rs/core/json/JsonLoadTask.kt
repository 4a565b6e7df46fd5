package rs.core.json

import app.thread.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.task.RsTask
import java.io.File

/**
 * Reads a JSON object from a file, off the calling thread. The object is dispatched on jsonSignal
 * on the task's thread before the task finishes; a missing file reads as an empty object.
 */
open class JsonLoadTask(val path: String) : RsTask() {
    private var isLenient = false
    private val jsonSignal = EventSignal()
    private var json: JsonObject? = null

    fun setLenient(value: Boolean) {
        isLenient = value
    }

    fun jsonSignal(): EventSignal = jsonSignal

    fun getJson(): JsonObject = checkNotNull(json) { "json is not loaded, path=$path" }

    override fun doStart() {
        val parser = Json { isLenient = this@JsonLoadTask.isLenient }
        Clock.io.post {
            val result = runCatching {
                val file = File(path)
                if (!file.exists()) JsonObject(emptyMap()) else parser.parseToJsonElement(file.readText()).jsonObject
            }
            threadController.post {
                val value = result.getOrNull()
                if (value == null) {
                    errorFinish(RsError("jsonRead", "Can't read $path", result.exceptionOrNull()?.message))
                } else {
                    json = value
                    jsonSignal.dispatch(value)
                    done()
                }
            }
        }
    }
}
