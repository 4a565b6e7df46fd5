package app.download

import i18n.Localizer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import rs.core.RsError
import rs.core.task.RsTask
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One HTTP GET of [url] through the shared client. [onResponse] gets every answer off the main
 * thread; the task then finishes on its own thread, with an error when the answer is not 2xx.
 */
abstract class HttpRequestTask(val url: String) : RsTask() {
    var headers: Map<String, String>? = null

    /** True when the user asked for this request; sent as the "manual" header. */
    var manual = false

    /** Seconds the whole call may take; null leaves the client's own timeouts. */
    var responseTimeout: Long? = null

    var responseProcessor: ResponseProcessor? = null

    var responseHeaders: Headers? = null

    var responseCode = 0

    private var call: Call? = null

    protected abstract fun onResponse(response: Response)

    override fun doStart() {
        val builder = Request.Builder().url(url)
        headers?.forEach { (name, value) -> builder.addHeader(name, value) }
        if (manual) {
            builder.addHeader("manual", "true")
        }
        val timeout = responseTimeout
        val client = if (timeout == null) {
            SnackTask.httpClient()
        } else {
            SnackTask.httpClient().newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build()
        }
        val call = client.newCall(builder.build())
        this.call = call
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val failure = runCatching {
                    response.use {
                        responseCode = it.code
                        responseHeaders = it.headers
                        onResponse(it)
                    }
                }.exceptionOrNull()
                threadController.post {
                    when {
                        isFinished -> Unit
                        failure != null -> finishWithError("url=$url, $failure")
                        !response.isSuccessful -> finishWithError("url=$url, code=${response.code}")
                        else -> done()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                threadController.post {
                    if (!isFinished) finishWithError("url=$url, $e")
                }
            }
        })
    }

    private fun finishWithError(details: String) {
        errorFinish(RsError("loadError", Localizer.translate("Network error"), details))
    }

    override fun doCancel() {
        call?.cancel()
    }
}
