package rs.core.json

import app.system.SystemContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import java.io.File

/**
 * Reads a JSON object from the application's assets ("assets://weather/x.js") or from a file path;
 * [json] is the object once the task succeeds.
 */
class JsonDiskLoadTask(val url: String) : RsTask() {
    var json: JsonObject? = null
        private set

    @JvmName("assignOnFinishCallbackFun")
    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallback = callback
    }

    override fun doStart() {
        val value = runCatching {
            val text = if (url.startsWith(ASSETS)) {
                SystemContext.requireInstance().appContext.assets.open(url.removePrefix(ASSETS)).use { it.readBytes().decodeToString() }
            } else {
                File(url).readText()
            }
            Json.parseToJsonElement(text).jsonObject
        }
        // Any read or parse failure, including valid JSON that is not an object (jsonObject
        // throws), leaves result null and fails the task, with the exception message as the
        // details.
        val result = value.getOrNull()
        if (result == null) {
            errorFinish(RsError("jsonRead", "Can't read $url", value.exceptionOrNull()?.message))
            return
        }
        json = result
        done()
    }

    private companion object {
        const val ASSETS = "assets://"
    }
}
