/*
 * Runs one HTTP request as the only child of a composite task. doInit copies headers, manual flag,
 * timeout and response processor onto an inner ResponseSaver, whose onResponse writes the status,
 * headers and body back onto the host.
 */
package app.download

import okhttp3.Response

class HttpDownloadBatch(url: String) : CompositeTask(url) {

    override fun doInit() {
        val innerTask = ResponseSaver(this, url)
        innerTask.headers = headers
        innerTask.manual = manual
        innerTask.responseTimeout = responseTimeout
        innerTask.responseProcessor = responseProcessor

        add(innerTask)
    }

    class ResponseSaver(private val host: CompositeTask, url: String) : HttpRequestTask(url) {
        override fun onResponse(response: Response) {
            host.responseHeaders = responseHeaders
            host.responseCode = responseCode
            // The whole body is read into memory before the processor sees it.
            host.responseBytes = response.body?.byteStream()?.readBytes()
            host.responseBytes?.let {
                responseProcessor?.process(it)
            }
        }
    }
}
