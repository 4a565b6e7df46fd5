package time

/** A temperature, °C, at a time (ms). */
class TemperatureValue(val gmt: Long, val value: Float) {
    override fun toString(): String = "$value at ${Clock.format(gmt)}"
}
