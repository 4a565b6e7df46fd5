/*
 * Builds the failure log line only when invoked, with a null id or exception printed as "null".
 */
package http.logging

import payment.network.WebRequestBuilder

class FailedResponseLog(val request: WebRequestBuilder, val exception: Exception?) : Function0<String> {

    override fun invoke(): String {
        return "<-- [${request.requestId?.value}] ${request.method} ${request.url} FAILED: ${exception}"
    }

}
