package time.units

import properties.PropertyDelegate
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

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

  // A property that calls onChange with the old and the new value when an assignment changes it
  @JvmStatic
  fun <T> observingChange(initial: T, onChange: (T, T) -> Unit): ReadWriteProperty<Any?, T> {
    return Delegates.observable(initial) { _, old, new -> if (old != new) onChange(old, new) }
  }

  /** Checks that the delegates' owners are about to be changed on the main thread (checkThread). */
  @JvmStatic
  fun reset() = checkThread()

  /** Throws unless called on the main thread, where the delegates' owners live. */
  @JvmStatic
  fun checkThread() {
    app.thread.Clock.mainThread.checkThread()
  }

  /** checkThread, as WeatherLoadController names it. */
  @JvmStatic
  fun assertThread() = checkThread()

  /** A property that calls onFire with the new value when an event sets it to another value. */
  @JvmStatic
  fun <T> onEventFire(initial: T, onFire: (T) -> Unit): PropertyDelegate<T> = observable(initial, onFire)
}
