/*
 * Downloads a URL into a file using coroutines. doStart or doRetry creates a Main-dispatcher scope
 * and calls startDownload, which does directory setup, the request and the byte copy on the IO
 * dispatcher and reports progress on Main. Bytes go to a ".download" temp file, which is renamed
 * to the final name after the stream ends, unless the task was cancelled. An exception thrown in
 * the launched coroutine reaches DownloadErrorHandler, which turns it into an RsError and calls
 * errorFinish. cancelScope tears down the scope on retry and in doFinish.
 */
package app.download

import analytics.Analytics
import android.net.Uri
import i18n.Localizer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.io.File
import java.io.IOException
import network.NetworkMonitor
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.core.MpLogger
import rs.core.RsError
import rs.core.file.RsFile
import rs.core.p
import rs.core.task.TaskEvent

class HttpFileDownloadTask(url: String, destinationPath: String) : BaseDownloadTask(url, destinationPath) {
    private var request: Request? = null
    private var scope: CoroutineScope? = null
    private var job: Job? = null
    /**
     * This stays null when no factory is set, and every use is null-safe.
     */
    private val listener: DownloadListener? = DownloadListener.factory?.create("AndroidHttpFileDownloadTask, initial-url=$url")

    private fun startDownload(manual: Boolean) {
        // The lock is checked before anything is launched, so a locked device fails at once
        // through errorFinish.
        if (InternetLock.isLocked()) {
            val error = RsError("internetAccessLocked", Localizer.translate("Update error"), "InternetLock activated")
            errorFinish(error)
            return
        }
        val path = listener?.domain()
        // With a provider, url is replaced by one built from the listener's domain path, so the
        // request and the file name use the rewritten URL.
        domainUrlProvider?.let { provider -> url = provider.buildUrl(path) }
        val exceptionHandler = DownloadErrorHandler(CoroutineExceptionHandler, this)
        job = scope?.launch(exceptionHandler) {
            lateinit var destFile: File
            lateinit var tempFile: File
            val destDir = File(destinationDir())
            withContext(Dispatchers.IO) {
                destDir.mkdirs()
                // The file name is the URL's last path segment. A URL without one makes
                // checkNotNull throw, and the handler reports it as an error.
                destFile = File(destDir, checkNotNull(Uri.parse(url).lastPathSegment))
                // data is written to a temporary file first and renamed once complete
                tempFile = File(destDir, "${destFile.name}.download")
                if (tempFile.exists()) tempFile.delete()
            }
            HashMap<String, String>().also {
                it["name"] = destFile.name
                Analytics.logEvent("download_file", it)
            }
            p("HttpDownload", "download_file, path=${destFile.path}")
            DownloadHistory.record(url, constructionStack, name, manual)
            val requestBuilder = Request.Builder()
                    .url(url)
                    .addHeader("Cache-Control", "no-cache")
            if (manual) {
                requestBuilder.addHeader("manual", "true")
            }
            val request = requestBuilder.build()
            this@HttpFileDownloadTask.request = request
            withContext(Dispatchers.IO) {
                p("HttpDownload", "performing request $url")
                val response = SnackTask.httpClient().newCall(request).execute()
                p("HttpDownload", "performing response=$response $url")
                // A non-2xx response is closed and thrown as an IOException, which reaches
                // DownloadErrorHandler.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }
                // With no body nothing is written, so the later rename of the missing temp file
                // fails and ends in the saving error.
                val body = response.body ?: return@withContext
                val totalBytes = body.contentLength()
                val source = body.source()
                val sink = tempFile.sink().buffer()
                try {
                // Reads go straight into the sink's own buffer. emitCompleteSegments writes only
                // full segments each pass, and the final flush writes the rest.
                val buffer = sink.buffer
                var successTotalBytes = 0L
                var bytesRead = 0L
                // Each pass reads up to 8192 bytes, and read returns -1 at the end of the stream.
                while (source.read(buffer, 8192).also { bytesRead = it } != -1L) {
                    sink.emitCompleteSegments()
                    successTotalBytes += bytesRead
                    // Percent of the declared length, e.g. 4096 of 16384 bytes gives 25; capped at
                    // 100 in case the body runs longer than declared, 0 while the length is unknown (-1).
                    val progress = (successTotalBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                    // progress is reported on the main thread
                    withContext(Dispatchers.Main) {
                        if (MpLogger.rd) {
                            p("HttpDownload", "downloadProgress: $progress of 100 for $url")
                        }
                        progress(progress, 100)
                    }
                }
                sink.flush()
                } finally {
                    sink.close()
                    source.close()
                }
            }
            p("HttpDownload", "onDownloadComplete(), uri=$url")
            // After cancellation the temp file is left in place and neither success nor error is
            // reported.
            if (isCancelled) return@launch
            val renamed = tempFile.renameTo(destFile)
            // resultFile is set before the rename result is checked, so it names the destination
            // even when the rename failed.
            resultFile = RsFile(destFile.absolutePath)
            if (renamed) {
                reportSuccess()
            } else {
                p("HttpDownload", "downloadFile: ERROR renaming ${tempFile.absolutePath} to ${destFile.absolutePath}")
                val errorMessage = Localizer.translate("Error")
                errorFinish(RsError("error", errorMessage, "Error saving download file"))
            }
        }
    }

    /**
     * Cancelling the scope cancels the running job. Clearing both fields makes a second call do
     * nothing.
     */
    private fun cancelScope() {
        scope?.let {
            it.cancel()
            job = null
            scope = null
        }
    }

    private fun reportSuccess() {
        checkNotNull(resultFile).let {
            p("HttpDownload", "Download success, file path=${it.getPath()}, exists=${it.exists()}")
        }
        done()
    }

    override fun doStart() {
        // Code outside the IO blocks, including the rename and the finish calls, runs on the main
        // thread.
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * The old error is cleared and the previous job cancelled before a new scope starts the
     * download again.
     */
    override fun doRetry(manual: Boolean) {
        error = null
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doFinish(e: TaskEvent) {
        listener?.let {
            it.onFinished(isSuccess, error)
        }
        cancelScope()
    }

    override fun errorFinish(error: RsError) {
        // The listener hears of the failure before the base class handles it.
        listener?.onFinished(false, error)
        super.errorFinish(error)
    }

    /**
     * The handler is passed to launch, so it gets exceptions not caught inside the coroutine.
     * Cancellation does not reach it.
     */
    private class DownloadErrorHandler(key: CoroutineExceptionHandler.Key, fl: HttpFileDownloadTask) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        private val task: HttpFileDownloadTask

        init {
            this.task = fl
        }
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val url = task.url
            p("HttpDownload", "onDownloadError(), error=$exception, uri=$url")
            var userErrorMessage: String = Localizer.translate("Network error")
            val type: String
            // When offline, the type is "noConnection" with the "No connection" message. Otherwise
            // it is "loadError", so a 404 while connected gives "loadError" with "Network error".
            if (!NetworkMonitor.isConnected()) {
                userErrorMessage = Localizer.translate("No connection")
                type = "noConnection"
            } else {
                type = "loadError"
            }
            val error = RsError(type, userErrorMessage, "url=${task.url}, error=$exception")
            task.errorFinish(error)
        }
    }

    companion object
}
