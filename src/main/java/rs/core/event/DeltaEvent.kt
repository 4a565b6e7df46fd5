package rs.core.event

/** Tells that a model changed; delta says what changed. */
open class DeltaEvent(type: String, val delta: Any?) : Event(type)
