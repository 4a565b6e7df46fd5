package tracing

import java.util.UUID

/**
 * Trace and span ids of one request, sent in the b3 header.
 */
data class RequestId(val traceId: String, val spanId: String) {

    val value: String get() = "$traceId-$spanId"

    companion object {
        fun generate(): RequestId {
            val trace = UUID.randomUUID().toString().replace("-", "")
            return RequestId(trace, trace.substring(0, 16))
        }
    }
}
