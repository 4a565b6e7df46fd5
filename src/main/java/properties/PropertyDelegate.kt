package properties

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property's stored value; when set to a different value it stores it and, if given, calls
 * onChange with the new value.
 */
class PropertyDelegate<T>(var value: T, private val onChange: ((T) -> Unit)? = null) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (this.value == value) return
        this.value = value
        onChange?.invoke(value)
    }
}
