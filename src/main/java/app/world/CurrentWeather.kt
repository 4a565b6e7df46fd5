package app.world

/** The observed weather of a location. */
class CurrentWeather {
    val current = WeatherRecord()

    /** True once an observation is known. */
    fun hasData(): Boolean = current.time.value != 0L
}
