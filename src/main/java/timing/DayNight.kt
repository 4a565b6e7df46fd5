package timing

/** Hours of the day (0..24) and the ranges between them, which may run past midnight. */
object DayNight {
    /** True when [time] lies in [start, end); a range with start after end wraps past midnight, e.g. 22..7. */
    fun isInTimeRange(time: Float, start: Float, end: Float): Boolean {
        return if (start <= end) time >= start && time < end else time >= start || time < end
    }
}
