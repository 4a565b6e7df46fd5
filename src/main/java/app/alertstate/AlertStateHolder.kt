package app.alertstate

import app.alerts.AlertFeed
import records.WeatherRecord
import records.WeatherRecordLoaded
import rs.core.event.Signal
import weather.WeatherRequest
import weather.WeatherStore
import yo.lib.mp.model.YoModel

/**
 * A location's weather alerts: the feed that came with its current weather in the weather cache.
 * Follows the cache from construction until [dispose]; [onFeedChange] is dispatched with the feed
 * each time a new current weather record brings one, [feedSource] on every change of the feed.
 */
class AlertStateHolder(locationId: String) {
    /** The location followed; [select] moves to another. */
    var locationId: String = locationId
        private set

    val onFeedChange = Signal<AlertFeed>()

    /** Null while no loaded current weather carries alerts that are still in force. */
    var feed: AlertFeed? = null
        private set

    private val onCacheChange = { value: Any? ->
        val record = value as? WeatherRecord
        if (record != null && record.requestId == "current") update(record)
    }

    /** Dispatches a "change" Event each time a new feed arrives; made before init reads the cache. */
    val feedSource = EventSource()

    init {
        WeatherStore.cache.onChange.add(onCacheChange)
        WeatherStore.cache.findRecord(WeatherRequest(locationId, "current"), false)?.let { update(it) }
    }

    /** Follows another location: its feed in the cache, or none, dispatched as a change. */
    fun select(id: String) {
        if (id == locationId) return
        locationId = id
        feed = null
        val record = WeatherStore.cache.findRecord(WeatherRequest(id, "current"), false) as? WeatherRecordLoaded
        if (record != null) update(record) else feedSource.onChange.dispatch(rs.core.event.Event("change"))
    }

    private fun update(record: WeatherRecord) {
        if (record.locationId != locationId && record.locationId != resolvedId()) return
        // A failed load keeps the feed of the last successful one.
        val loaded = record as? WeatherRecordLoaded ?: return
        val newFeed = AlertFeed.parse(locationId, loaded.alerts)
        feed = newFeed
        if (newFeed != null) onFeedChange.dispatch(newFeed)
        feedSource.onChange.dispatch(rs.core.event.Event("change"))
    }

    private fun resolvedId(): String? = YoModel.locationManager.resolveId(locationId)

    fun dispose() {
        WeatherStore.cache.onChange.remove(onCacheChange)
    }

}
