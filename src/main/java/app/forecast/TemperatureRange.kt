package app.forecast

import time.TemperatureValue

/** The lowest and highest temperature of a day, each with its time; NaN values are skipped. */
class TemperatureRange(var min: TemperatureValue?, var max: TemperatureValue?) {
    /** The place's offset from GMT, hours. */
    var offset: Float = 0f

    fun extend(gmt: Long, value: Float) {
        if (value.isNaN()) return
        if (min.let { it == null || value < it.value }) min = TemperatureValue(gmt, value)
        if (max.let { it == null || value > it.value }) max = TemperatureValue(gmt, value)
    }

    override fun toString(): String = "min=$min, max=$max"
}
