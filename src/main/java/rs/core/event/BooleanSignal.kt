package rs.core.event

class BooleanSignal(val isOnce: Boolean = false) : EventSignal()
