/*
 * Builds an outgoing request log line, prefixed "-->", only when invoked.
 */
package http.logging

import tracing.RequestFormatter
import transport.HttpRequest

class RequestLogLine(val request: HttpRequest) : Function0<String> {

    override fun invoke(): String {
        return "--> [${RequestFormatter.format(request)}] ${request.method} ${request.url}"
    }
}
