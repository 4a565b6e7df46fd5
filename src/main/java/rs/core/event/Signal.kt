package rs.core.event

/** A signal whose dispatched values are of type T. */
open class Signal<T> : EventSignal() {
    fun observe(listener: (T) -> Unit) = add(listener)
}
