package moment

import app.location.LocationDelta
import app.temperature.TemperatureSample
import app.world.WeatherRecord
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal

/**
 * The weather of the moment model's location at its moment: the current observation while the
 * moment is live (or no forecast interval holds it), else the forecast interval that holds the
 * moment. Picked again on validate() after the moment, the location or its weather changes (while
 * enabled); a change marks weatherChanged in the model's pending delta and dispatches [onChange].
 */
class MomentWeather(private val model: MomentModel) {
    val onChange = EventSignal()

    private var record: WeatherRecord = model.location.forecast.weather.current

    /** The weather record the moment shows. */
    val weatherRecord: WeatherRecord get() = record

    /** The weather state (clouds, precipitation) at the moment. */
    val current: WeatherRecord.State
        get() = record.state

    /** The air temperature at the moment. */
    val temperature: TemperatureSample
        get() = record.value

    private var valid = false

    private val momentListener: (Any?) -> Unit = { invalidate() }

    /**
     * The location's weather arrived, or the location switched: the weather is picked again and told as
     * changed (a loaded record is read into the same record object, so picking it again finds no other one).
     */
    private val locationListener: (Any?) -> Unit = { value ->
        val delta = (value as? DeltaEvent)?.delta as? LocationDelta
        if (delta != null && (delta.weather || delta.idChanged || delta.all)) {
            valid = false
            model.getPendingDelta().weatherChanged = true
        }
    }

    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) model.moment.onChange.add(momentListener) else model.moment.onChange.remove(momentListener)
            if (value) model.location.changeSignal.add(locationListener) else model.location.changeSignal.remove(locationListener)
        }

    /** The wind at the moment. */
    val wind: weatherdata.Wind
        get() = weatherdata.Wind(record.state.wind)

    /** [isReady], as the weather info widgets name it. */
    val isAvailable: Boolean
        get() = isReady()

    /** True when the location has weather for the moment. */
    fun isReady(): Boolean = record.time.value != 0L

    fun invalidate() {
        if (!valid) return
        valid = false
        model.getPendingDelta()
    }

    fun validate() {
        // While the moment follows its location, the location's weather is applied from the cache
        // and loaded where the cache lacks it (once per location).
        if (isEnabled) model.location.getWeatherController().commit()
        if (valid) return
        valid = true
        val forecast = model.location.forecast
        var record = forecast.weather.current
        if (!model.moment.isLive()) {
            val index = forecast.timeline.indexOf(model.moment.currentTime())
            if (index != -1) record = forecast.timeline.intervals()[index].weather()
        }
        if (record !== this.record) {
            this.record = record
            model.getPendingDelta().weatherChanged = true
            onChange.dispatch(null)
        }
    }

    fun dispose() {
        isEnabled = false
        onChange.removeAll()
    }

    /** How strongly the weather is shown, 0..1 (1: as it is). */
    var intensity = 1.0
        private set

    fun setIntensity(value: Double) {
        intensity = value
    }

    /** The weather's provider page: the record, whose getUrl() is the provider's web page. */
    val link: WeatherRecord? get() = record

    /** The provider the weather comes from (a station's provider id where a station was picked). */
    val stationId: String? get() = record.providerId

    /** True when a provider was named for the weather, so the place's own station is not its source. */
    fun isStationNameHidden(): Boolean = record.providerId != null
}
