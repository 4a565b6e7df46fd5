package app.location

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
import rs.core.task.TaskEvent
import storage.DbSource
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.ModelFixture.runUntil
import yo.lib.mp.model.YoModel

/** Locations loaded through the cache, the database and the server (the stand-in on loopback). */
@RunWith(RobolectricTestRunner::class)
class LocationInfoLoadTaskTest {
    @Before
    fun loadModel() = ModelFixture.load()

    /** Starts a load of [locationId] the way the program selects a location; returns the task and the info it gave. */
    private fun load(locationId: String): Pair<LocationInfoLoadTask, LocationInfo?> {
        val request = LocationInfoRequest(locationId)
        request.clientItem = "app"
        val task = LocationInfoLoadTask(request)
        var info: LocationInfo? = null
        task.onFinishSignal.add { e: TaskEvent -> info = (e.task as LocationInfoLoadTask).locationInfo }
        task.start()
        runUntil { task.isFinished }
        return task to info
    }

    @Test
    fun homeLoadsWithTheModel() {
        val manager = YoModel.locationManager
        assertTrue(YoModel.loadTask.isSuccess)
        assertTrue(manager.isReady())
        val home = checkNotNull(manager.getHomeInfo())
        assertEquals(ModelFixture.HOME_ID, home.id)
        assertEquals("City of London", home.name)
        assertSame(home, manager.getHomeInfo())
        // The district's city comes from the database: its digest matches the one the server names.
        val city = checkNotNull(home.getCity())
        assertEquals(ModelFixture.STORED_CITY_NAME, city.name)
        assertSame(city, LocationInfoCache.get(ModelFixture.CITY_ID))
        // The home from the server is stored for the next start.
        val queries = DbSource.database().locationQueries
        runUntil { queries.selectById(ModelFixture.HOME_ID).executeAsOneOrNull() != null }
        assertEquals(home.id, LocationInfo.parse(queries.selectById(ModelFixture.HOME_ID).executeAsOneOrNull()?.json)?.id)
    }

    @Test
    fun secondLocationByIdComesFromTheServerThenFromTheCache() {
        val (task, info) = load("gn 5128581")
        assertTrue(task.isSuccess)
        val newYork = checkNotNull(info)
        assertEquals("5128581", newYork.id)
        assertEquals("New York", newYork.name)
        assertNull(newYork.getCity())
        assertSame(newYork, LocationInfoCache.get("5128581"))

        val (again, infoAgain) = load("5128581")
        assertTrue(again.isSuccess)
        assertSame(newYork, infoAgain)
    }

    @Test
    fun unknownIdFailsTheLoad() {
        val (task, info) = load("999999")
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        assertNull(info)
        assertNull(LocationInfoCache.get("999999"))
    }
}
