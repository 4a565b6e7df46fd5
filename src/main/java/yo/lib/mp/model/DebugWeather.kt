package yo.lib.mp.model

import rs.core.event.EventSignal

/**
 * The weather the debug tools force on the moment: a current-weather override. Changes are made
 * on [current], then invalidate() and apply(); apply() dispatches [onChange] when invalid.
 */
class DebugWeather {
    val onChange = EventSignal()

    val current = Current()

    private var valid = true

    fun invalidate() {
        valid = false
    }

    fun apply() {
        if (valid) return
        valid = true
        onChange.dispatch()
    }

    class Current {
        /** Visibility, meters; NaN when not forced. */
        val visibility = Visibility()

        var isUnlimitedVisibility = false
            private set

        /** The visibility in effect after update(): infinite when unlimited; NaN when not forced. */
        var effectiveVisibility = Float.NaN
            private set

        fun setUnlimitedVisibility(value: Boolean) {
            isUnlimitedVisibility = value
        }

        fun reset() {
            visibility.setValue(Float.NaN)
            isUnlimitedVisibility = false
        }

        fun update() {
            effectiveVisibility = if (isUnlimitedVisibility) Float.POSITIVE_INFINITY else visibility.value
        }
    }

    class Visibility {
        var value = Float.NaN
            private set

        fun setValue(value: Float) {
            this.value = value
        }
    }
}
