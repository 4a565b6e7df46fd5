package app.world

/** A location's weather: the current observation and the forecast. */
class LocationForecast {
    val weather = CurrentWeather()
    val timeline = ForecastTimeline()
}
