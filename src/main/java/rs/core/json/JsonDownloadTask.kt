package rs.core.json

import kotlinx.serialization.json.JsonElement
import rs.core.RsError
import rs.core.task.DownloadTask

/** Downloads [url] and parses its body as JSON into [json]; a body that is not JSON fails the task. */
class JsonDownloadTask(url: String) : DownloadTask(url) {
    var json: JsonElement? = null
        private set

    override fun onBytesLoaded() {
        val text = bytes?.toString(Charsets.UTF_8)
        val element = runCatching { JsonHelper.parseElement(text ?: "") }.getOrNull()
        if (element == null) {
            errorFinish(RsError("error", "Not a json", "url=$url"))
            return
        }
        json = element
        done()
    }

    /** Whether the download succeeded, in the call form its callers use. */
    @JvmName("isSuccessCall")
    fun isSuccess(): Boolean = isSuccess

    /** The downloaded JSON as an object; throws when it is not one. */
    fun getJsonObject(): kotlinx.serialization.json.JsonObject = checkNotNull(json) as kotlinx.serialization.json.JsonObject
}
