package rs.core.event

class BooleanSignal(val isOnce: Boolean = false) : EventSignal() {
    /** Tells the listeners the new value. */
    fun setValue(value: Boolean) = dispatch(value)
}
