package weather

/** The weather icon data of a weather stage (WeatherStage.auxiliary), released with the stage. */
class WeatherIconResolver {
    var isDisposed: Boolean = false
        private set

    fun dispose() {
        isDisposed = true
    }

    /**
     * The icon frame for the weather by day or night: a thunderstorm, else rain (also for mixed
     * precipitation) or snow at its intensity, else the clouds; the unknown frame when the clouds
     * are unknown.
     */
    fun frameIndexFor(weather: app.world.WeatherRecord, isNight: Boolean): Int {
        val precipitation = weather.state.precipitation
        val code = when {
            weather.state.thunderstorm -> "thunderstorm"
            precipitation.hasRain() -> "rain"
            precipitation.hasSnow() -> "snow"
            else -> weather.state.clouds.mode ?: "unknown"
        }
        return WeatherIconFrames.indexOfCode(code, !isNight, app.weather.PrecipitationLevel.of(precipitation.intensity))
    }

    /** frameIndexFor, as the time bar's weather layer names the icon picker. */
    fun pickIcon(weather: app.world.WeatherRecord, isNight: Boolean): Int = frameIndexFor(weather, isNight)

}
