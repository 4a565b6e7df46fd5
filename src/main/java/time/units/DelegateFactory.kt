package time.units

import properties.PropertyDelegate

// Property delegates for UI and geometry classes
object DelegateFactory {

  // A property that calls onChange with the new value when an assignment changes it
  @JvmStatic
  fun <T> observable(initial: T, onChange: (T) -> Unit): PropertyDelegate<T> {
    return PropertyDelegate(initial, onChange)
  }

  // A plain property holding initial until assigned
  @JvmStatic
  fun <T> property(initial: T): PropertyDelegate<T> {
    return PropertyDelegate(initial)
  }
}
