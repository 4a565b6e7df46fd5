package time.units

import properties.PropertyDelegate

/** Property delegates: a plain stored value, or one that reports each change to a different value. */
object DelegateFactory {
    fun <T> property(initial: T): PropertyDelegate<T> = PropertyDelegate(initial)

    fun <T> observable(initial: T, onChange: (T) -> Unit): PropertyDelegate<T> = PropertyDelegate(initial, onChange)
}
