package weather

/** The weather icon data of a weather stage (WeatherStage.auxiliary), released with the stage. */
class WeatherIconResolver {
    var isDisposed: Boolean = false
        private set

    fun dispose() {
        isDisposed = true
    }

    /** The icon frame for the weather's clouds by day or night; the unknown frame when the clouds are unknown. */
    fun frameIndexFor(weather: app.world.WeatherRecord, isDay: Boolean): Int =
        WeatherIconFrames.indexOfCode(weather.state.clouds.mode ?: "unknown", isDay)

}
