package app.forecast

/** A temperature moved linearly from a start value toward another one. */
class TemperatureBlender {
    private var value = Float.NaN

    fun set(value: Float) {
        this.value = value
    }

    /** Moves [progress] (0..1) of the way from the current value to [target]. */
    fun blend(target: Float, progress: Float) {
        value += (target - value) * progress
    }

    fun getValue(): Float = value
}
