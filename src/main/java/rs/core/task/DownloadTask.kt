package rs.core.task

import app.thread.Clock
import rs.core.RsError
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the body of [url] off the calling thread and finishes on the task's thread: done with
 * [bytes] on a 2xx answer, errorFinish otherwise.
 */
open class DownloadTask(val url: String) : RsTask() {
    /** True when the user asked for this download. */
    var manual = false

    var bytes: ByteArray? = null
        private set

    override fun doStart() {
        Clock.io.post {
            val result = runCatching { read() }
            threadController.post {
                if (isCancelled || isFinished) return@post
                val e = result.exceptionOrNull()
                if (e != null) {
                    errorFinish(RsError("error", "Download error", "url=$url, " + e.message))
                } else {
                    bytes = result.getOrNull()
                    onBytesLoaded()
                }
            }
        }
    }

    private fun read(): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw java.io.IOException("HTTP $code")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /** Called on the task's thread once the body is read; finishes the task. */
    protected open fun onBytesLoaded() {
        done()
    }
}
