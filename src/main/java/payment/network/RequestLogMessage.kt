/*
 * Formats, only when called, the b3 trace value traceId-spanId-1 as a log line.
 */
package payment.network

import tracing.RequestId

internal class RequestLogMessage(
    private val requestId: RequestId
) : () -> String {

    override fun invoke(): String {
        return "b3, ${requestId.traceId}-${requestId.spanId}-1"
    }
}
