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

  /** Called before a screen rebuilds its rows from scratch; the delegates keep no shared state to drop. */
  @JvmStatic
  fun reset() {
  }

  /** Throws unless called on the main thread, where the delegates' owners live. */
  @JvmStatic
  fun checkThread() {
    app.thread.Clock.mainThread.checkThread()
  }
}
