/*
 * Holds one value and dispatches each new value that differs from it to listeners on a private
 * EventSignal; the alias methods route into onChange, removeListener, removeAll, has or the value
 * property.
 */
package rs.core.event

import rs.core.p

/** A value that tells its listeners each time it changes to a different value. */
class ObservableValue<T>(initial: T) {
    var name: String? = null

    /** Logs each change. */
    var logEnabled = false

    private val changeSignal = EventSignal()

    var value: T = initial
        set(newValue) {
            // A value equal to the current one (by ==) returns early, so it is neither logged nor
            // dispatched.
            if (field == newValue) return
            field = newValue
            if (logEnabled) {
                p("$name=$newValue")
            }
            // Listeners get the new value only after the field is set, so reading value inside a
            // listener gives the new one.
            changeSignal.dispatch(newValue)
        }

    fun onChange(listener: (T) -> Unit) {
        changeSignal.add(listener)
    }

    fun removeListener(listener: (T) -> Unit) {
        changeSignal.remove(listener)
    }

    fun observe(listener: (T) -> Unit) = onChange(listener)

    fun addListener(listener: (T) -> Unit) = onChange(listener)

    fun removeObserver(listener: (T) -> Unit) = removeListener(listener)

    fun dispose() {
        changeSignal.removeAll()
    }

    fun get(): T = value

    fun set(newValue: T) {
        value = newValue
    }

    fun add(listener: (T) -> Unit) = onChange(listener)

    fun remove(listener: (T) -> Unit) = removeListener(listener)

    fun removeAll() = changeSignal.removeAll()

    fun hasListener(listener: (T) -> Unit): Boolean = changeSignal.has(listener)

    @JvmName("assign")
    fun setValue(newValue: T) {
        value = newValue
    }

    @JvmName("read")
    fun getValue(): T = value
}
