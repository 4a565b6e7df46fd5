package rs.core.event

/** A signal whose dispatched values are of type T. */
open class Signal<T> : EventSignal() {
    /** add, under the name view models' observers use. */
    fun observe(listener: (T) -> Unit) = add(listener)

    fun removeObserver(listener: (T) -> Unit) = remove(listener)
}
