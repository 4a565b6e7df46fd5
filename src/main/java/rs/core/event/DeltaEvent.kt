package rs.core.event

/** Tells that a model changed; delta says what changed, and is the event's data too. */
open class DeltaEvent(type: String, val delta: Any?) : DataEvent(type, delta)
