package app.world

/** One interval of a location's forecast: from its start time until the next interval starts. */
class ForecastInterval(private val start: Long) {
    private val weather = WeatherRecord()

    /** The following interval, null for the last. */
    var next: ForecastInterval? = null

    fun gmt(): Long = start

    fun weather(): WeatherRecord = weather
}
