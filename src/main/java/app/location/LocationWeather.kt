package app.location

import app.world.ForecastInterval
import app.world.WeatherRecord
import kotlinx.serialization.json.JsonObject
import records.WeatherRecordLoaded
import rs.core.event.DeltaEvent
import rs.core.json.JsonHelper
import time.Clock
import weather.WeatherLoadTask
import weather.WeatherStore

/**
 * The weather of a [LocationModel] as the server sends it: [current] and [forecast] hold the
 * server's "current" and "forecast" nodes and read them into the model's records
 * (LocationModel.forecast). Records that land in WeatherStore.cache for the location are applied
 * as they arrive; [overrides] (request id -> node) are applied in place of the loaded ones.
 */
class LocationWeather(private val model: LocationModel) {
    val current = WeatherJson { readCurrent(it) }
    val forecast = ForecastJson()
    val overrides = LinkedHashMap<String, JsonObject>()
    val controller = Controller()

    /** The current weather and the forecast, as the slideshow sets them. */
    val currentDom: WeatherJson get() = current
    val forecastDom: WeatherJson get() = forecast

    private val cacheListener: (Any?) -> Unit = { value ->
        val record = value as? WeatherRecordLoaded
        if (record != null && record.locationId == model.resolvedLocationId()) apply(record.requestId, record.weather, record.providerId)
    }

    /** Another provider was picked for this location: its weather is loaded again. */
    private val providerListener: (Any?) -> Unit = { locationId ->
        if (locationId == model.resolvedLocationId()) controller.reload()
    }

    init {
        WeatherStore.cache.onChange.add(cacheListener)
        WeatherStore.observe.add(providerListener)
    }

    fun dispose() {
        WeatherStore.cache.onChange.remove(cacheListener)
        WeatherStore.observe.remove(providerListener)
    }

    private fun apply(requestId: String, node: JsonObject?, providerId: String? = null) {
        val json = overrides[requestId] ?: node
        if (requestId == "current") {
            model.forecast.weather.current.providerId = providerId
            current.setJson(json)
        } else if (requestId == "forecast") forecast.setJson(json)
    }

    private fun readCurrent(json: JsonObject?) {
        val record = model.forecast.weather.current
        record.readJson(json)
        record.time.value = if (json == null) 0L else JsonHelper.getString(json, "time")?.let { Clock.parse(it) } ?: Clock.now()
        dispatch()
    }

    private fun readForecast(json: JsonObject?) {
        val intervals = JsonHelper.getArray(json, "intervals").orEmpty().map { node ->
            val interval = ForecastInterval(Clock.parse(JsonHelper.getString(node, "start")))
            interval.weather().readJson(node as JsonObject)
            interval.weather().time.value = interval.gmt()
            interval
        }
        intervals.zipWithNext { a, b -> a.next = b }
        model.forecast.timeline.set(intervals)
        dispatch()
    }


    private fun dispatch() {
        val delta = LocationDelta()
        delta.weather = true
        model.changeSignal.dispatch(DeltaEvent("change", delta))
    }

    /** One kind of weather: the node last set, null when there is none. */
    open class WeatherJson(private val read: (JsonObject?) -> Unit) {
        var json: JsonObject? = null
            private set

        fun setJson(value: JsonObject?) {
            json = value
            read(value)
        }
    }

    /** The forecast node, and the intervals read from it (the model's forecast timeline). */
    inner class ForecastJson : WeatherJson({ readForecast(it) }) {
        val intervals: List<ForecastInterval> get() = model.forecast.timeline.intervals()

        /** The index of the interval holding [gmt], -1 outside the forecast. */
        fun findIntervalIndex(gmt: Long): Int = model.forecast.timeline.indexOf(gmt)

        fun findInterval(gmt: Long): ForecastInterval? = model.forecast.timeline.findInterval(gmt)
    }

    /**
     * [invalidate] marks the weather as stale; [commit] then applies what the cache holds for the
     * location and loads what it lacks or what has expired.
     */
    inner class Controller {
        private var isValid = false

        /** The weather is set and needs no load (commit does nothing). */
        var ready: Boolean
            get() = isValid
            set(value) {
                isValid = value
            }

        fun invalidate() {
            isValid = false
        }

        fun commit() {
            if (isValid) return
            isValid = true
            val locationId = model.resolvedLocationId() ?: return
            for (requestId in listOf("current", "forecast")) {
                val request = WeatherStore.createRequest(locationId, requestId)
                request.clientItem = model.clientItem
                val record = WeatherStore.cache.findRecord(request, false)
                if (record is WeatherRecordLoaded) apply(requestId, record.weather, record.providerId) else apply(requestId, null)
                if (record == null || !record.isUpdated()) WeatherLoadTask(request).start()
            }
        }

        /** Loads the location's weather from its providers now, fresh or not. */
        fun reload() {
            val locationId = model.resolvedLocationId() ?: return
            for (requestId in listOf("current", "forecast")) {
                val request = WeatherStore.createRequest(locationId, requestId)
                request.clientItem = model.clientItem
                WeatherLoadTask(request).also { it.forceUpdate = true }.start()
            }
        }
    }
}
