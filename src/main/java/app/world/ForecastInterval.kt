package app.world

/** One interval of a location's forecast: from its start time until the next interval starts. */
class ForecastInterval(val start: Long) {
    val weather = WeatherRecord()

    /** The following interval, null for the last. */
    var next: ForecastInterval? = null

    fun gmt(): Long = start

    fun weather(): WeatherRecord = weather

    /** Where the interval ends: the next one's start, a day after its start for the last. */
    val end: Long get() = next?.start ?: (start + time.Clock.DAY)
}
