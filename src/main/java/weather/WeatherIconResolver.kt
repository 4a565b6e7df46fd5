package weather

/** The weather icon data of a weather stage (WeatherStage.auxiliary), released with the stage. */
class WeatherIconResolver {
    var isDisposed: Boolean = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
