package tracing

import transport.HttpRequest

/** Formats a request's trace id for log lines. */
object RequestFormatter {
    fun format(request: HttpRequest): String = request.requestId?.value.toString()
}
