package app.download

import okhttp3.Headers

/**
 * An HTTP request of [url] carried out by child tasks: the request settings they copy and the
 * answer they store back here.
 */
abstract class CompositeTask(val url: String) : rs.core.task.CompositeTask() {
    var headers: Map<String, String>? = null

    /** True when the user asked for this request; sent as the "manual" header. */
    var manual = false

    /** Seconds the whole call may take; null leaves the client's own timeouts. */
    var responseTimeout: Long? = null

    var responseProcessor: ResponseProcessor? = null

    var responseHeaders: Headers? = null

    var responseCode = 0

    var responseBytes: ByteArray? = null
}
