/*
 * Builds, only when called, a log line with the request's b3 value marked as DISABLED.
 */
package payment.network

import tracing.RequestId

internal class DisabledRequestLogMessage(
    private val requestId: RequestId
) : () -> String {

    override fun invoke(): String {
        return "b3, ${requestId.traceId}-${requestId.spanId}-1, DISABLED!"
    }
}
