package properties

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Holds the value of a delegated property and calls onChange with the new value when it changes
class PropertyDelegate<T>(initial: T, private val onChange: ((T) -> Unit)? = null) : ReadWriteProperty<Any?, T> {

  var value: T = initial
    private set

  override fun getValue(thisRef: Any?, property: KProperty<*>): T {
    return this.value
  }

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    if (this.value == value) {
      return
    }
    this.value = value
    this.onChange?.invoke(value)
  }
}
