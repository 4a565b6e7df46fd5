package tracing

/** A failure that carries the trace id of the request it came from. */
interface TracedThrowable {
    val traceId: String
}
