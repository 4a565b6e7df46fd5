package app.temperature

/** A temperature reading, °C; NaN when unknown. */
class TemperatureSample {
    var value: Float = Float.NaN

    fun get(): Float = value

    /** The temperature is known. */
    fun isProvided(): Boolean = !value.isNaN()
}
