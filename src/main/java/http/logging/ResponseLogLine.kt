/*
 * Builds an incoming response log line, prefixed "<--", with method, URL, status code and message,
 * only when invoked.
 */
package http.logging

import tracing.RequestFormatter
import transport.HttpRequest
import transport.HttpResponse

class ResponseLogLine(val request: HttpRequest, val response: HttpResponse) :
    Function0<String> {

    override fun invoke(): String {
        return "<-- [${RequestFormatter.format(request)}] ${request.method} ${request.url} ${response.code} ${response.message()}"
    }

}
