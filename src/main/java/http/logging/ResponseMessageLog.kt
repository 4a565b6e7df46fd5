/*
 * Builds an incoming log line holding a free message, only when invoked.
 */
package http.logging

import tracing.RequestFormatter
import transport.HttpRequest

class ResponseMessageLog(val request: HttpRequest, val message: String) :
    Function0<String> {
    override fun invoke(): String {
        return "<-- [${RequestFormatter.format(request)}] $message"
    }
}
