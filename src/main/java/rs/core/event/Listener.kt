package rs.core.event

/** A listener of any value, as the time bar's weather layer names one. */
typealias Listener = EventListener<Any?>
