package weather

import rs.core.event.EventSignal
import records.WeatherRecord
import yo.lib.mp.model.YoModel

/**
 * The weather records in memory, by resolved location id and request id ("current",
 * "forecast"). onChange is dispatched with the record after each put.
 */
class WeatherCache {
    val onChange = EventSignal()

    private val records = HashMap<String, WeatherRecord>()

    /** The record for the request's location and kind; with [create], an empty one is made when missing. */
    fun findRecord(request: WeatherRequest, create: Boolean): WeatherRecord? {
        val locationId = YoModel.locationManager.resolveId(request.getLocationId()) ?: return null
        val key = key(locationId, request.requestId)
        val record = records[key]
        if (record != null || !create) return record
        return WeatherRecord(locationId, request.requestId).also { records[key] = it }
    }

    fun put(record: WeatherRecord) {
        records[key(record.locationId, record.requestId)] = record
        onChange.dispatch(record)
    }

    private fun key(locationId: String, requestId: String) = "$locationId/$requestId"
}
