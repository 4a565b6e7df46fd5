/*
 * Loads a location's weather through WeatherLoadTask on the shared model and checks the record
 * that comes back, the cache entry and the alert feed that an AlertStateHolder for that location
 * receives. Each load sets forceUpdate, starts the task and pumps the main looper until the task
 * finishes. The first test covers a successful current load, then a forecast load that brings no
 * further feed change. The second covers a location id with no weather, whose load fails and
 * leaves the holder without a feed.
 */
package weather

import app.alertstate.AlertStateHolder
import app.alerts.AlertFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import records.WeatherRecordLoaded
import rs.core.json.JsonHelper
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.ModelFixture.runUntil

/** A location's current weather and forecast loaded from the server (the stand-in), and its alerts fed from them. */
@RunWith(RobolectricTestRunner::class)
class WeatherLoadTaskTest {
    /**
     * The model and WeatherStore are shared by all tests; the fixture loads the model once per
     * JVM, and later calls only wait for that load.
     */
    @Before
    fun loadModel() = ModelFixture.load()

    private fun load(locationId: String, requestId: String): WeatherLoadTask {
        val task = WeatherLoadTask(WeatherStore.createRequest(locationId, requestId))
        task.forceUpdate = true
        task.start()
        // runUntil throws "timed out" if the task has not finished within 10 s.
        runUntil { task.isFinished }
        return task
    }

    @Test
    fun currentAndForecastLoadAndFeedTheAlerts() {
        val alerts = AlertStateHolder(ModelFixture.HOME_ID)
        val fed = ArrayList<AlertFeed>()
        alerts.onFeedChange.add { feed: AlertFeed -> fed.add(feed) }

        val current = load(ModelFixture.HOME_ID, "current")
        assertTrue(current.isSuccess)
        val record = current.record as WeatherRecordLoaded
        assertEquals("current", record.requestId)
        assertTrue(record.isUpdated())
        assertEquals("Light rain", JsonHelper.getString(JsonHelper.getObjectAtPath(record.weather, "sky"), "description"))
        // The cache holds the very record the task returned, found by the same location id and
        // request id.
        assertSame(record, WeatherStore.cache.findRecord(WeatherRequest(ModelFixture.HOME_ID, "current"), false))

        val feed = checkNotNull(alerts.feed)
        assertEquals(listOf(feed), fed)
        assertEquals("London", feed.area?.name)
        assertEquals(listOf("stub-wind-1"), feed.sortedAlerts.map { it.id })
        assertEquals("moderate", feed.getMaxSeverity())
        assertEquals("alert_moderate", feed.iconInfo?.iconId)
        // A filter that hides the alert takes it out of the severity.
        WeatherStore.alertFilters.byId["stub-wind-1"] = AlertFilter("stub-wind-1").apply { isHidden = true }
        // The feed object is unchanged, yet its severity drops, so getMaxSeverity reads the
        // filters each time it is called.
        assertEquals("unknown", feed.getMaxSeverity())
        // WeatherStore outlives the test, so the hiding filter is removed before anything else
        // reads it.
        WeatherStore.alertFilters.byId.clear()

        val forecast = load(ModelFixture.HOME_ID, "forecast")
        assertTrue(forecast.isSuccess)
        val intervals = JsonHelper.getArray((forecast.record as WeatherRecordLoaded).weather, "intervals")
        assertEquals(4, intervals?.size)
        // Still one feed: the forecast load does not change the feed again.
        assertEquals(1, fed.size)
        alerts.dispose()
    }

    @Test
    fun locationWithoutWeatherFailsTheLoadAndKeepsNoAlerts() {
        // The holder exists before the load, so any feed the failed load produced would show up
        // here.
        val alerts = AlertStateHolder("999999")
        val task = load("999999", "current")
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        // A failed task still carries a record, not loaded and holding the error.
        val record = checkNotNull(task.record)
        assertFalse(record.isLoaded)
        assertNotNull(record.error)
        assertNull(alerts.feed)
        alerts.dispose()
    }
}
