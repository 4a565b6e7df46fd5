package rs.core.event

/** A listener that is told that something happened, without a value. */
interface SimpleEventListener {
    fun onEvent()
}
