package rs.core.event

/** A landscape context's change, as its onChange dispatches it: data is the UpdateDelta. */
typealias ContextEvent = DeltaEvent
