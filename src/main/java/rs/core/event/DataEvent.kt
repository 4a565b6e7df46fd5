package rs.core.event

/** An event that carries a value, [data]. */
open class DataEvent(type: String, override val data: Any?) : Event(type)
