/*
 * Builds an outgoing log line holding a free message, only when invoked.
 */
package http.logging

import tracing.RequestFormatter
import transport.HttpRequest

class RequestMessageLog(val request: HttpRequest, val message: String) : Function0<String> {
    override fun invoke(): String {
        return "--> [${RequestFormatter.format(request)}] $message"
    }
}
