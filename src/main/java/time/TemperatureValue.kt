package time

/** A temperature and the time (ms GMT) it belongs to. */
data class TemperatureValue(val gmt: Long, val value: Float)
