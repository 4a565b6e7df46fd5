package app.forecast

import time.TemperatureValue

/** Lowest and highest temperature of a day, each with the time it was found at. */
class TemperatureRange(var min: TemperatureValue?, var max: TemperatureValue?) {
    /** Location offset in hours the times are given for. */
    private var offset = 0f

    fun setOffset(offset: Float) {
        this.offset = offset
    }

    /** Takes the value as the new min or max when it lies outside the range. */
    fun extend(gmt: Long, value: Float) {
        if (value.isNaN()) return
        val min = min
        if (min == null || value < min.value) this.min = TemperatureValue(gmt, value)
        val max = max
        if (max == null || value > max.value) this.max = TemperatureValue(gmt, value)
    }

    override fun toString(): String = "min=$min, max=$max, offset=$offset"
}
