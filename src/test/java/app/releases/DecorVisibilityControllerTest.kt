package app.releases

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationInfoCache
import app.location.LocationModel
import id.LandscapeContext
import ids.Regions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.RenderStage
import time.Clock
import time.WeatherState
import yo.lib.mp.model.ModelFixture
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Seasonal decorations follow the dates ReleaseDates names (Dec 12, Dec 26, Jan 10, Jan 15,
 * Jun 1) as the landscape context's moment and location change.
 */
@RunWith(RobolectricTestRunner::class)
class DecorVisibilityControllerTest {
    @Before
    fun loadModel() = ModelFixture.load()

    private fun place(id: String, lat: Double): String {
        LocationInfoCache.put(LocationInfo.parse("""{"id": "$id", "name": "p$id", "lat": $lat, "lon": 10.0}""")!!)
        return id
    }

    private val renderer = AndroidPixiRenderer("decor")

    /** A stage made on the renderer's thread (the headless renderer's is the main thread), as the program makes it; no frames are run. */
    private fun stage(): RenderStage {
        val stage = object : RenderStage(renderer) {}
        renderer.stage = stage
        return stage
    }

    @Test
    fun decorationsFollowTheReleaseDatesAndTheHemisphere() {
        val north = place("decor-north", 51.5)
        val south = place("decor-south", -34.6)
        val location = LocationModel()
        location.select(north)
        val moment = WeatherState()
        moment.setGmt(Clock.makeTime(2025, 8, 1, 12, 0, 0))
        moment.apply()
        val context = LandscapeContext(stage(), location, moment)
        context.setSeason("winter", true)
        val decor = DecorVisibilityController(context)
        var garlandEvents = 0
        decor.garlandsChanged.add { garlandEvents++ }

        // August: no decorations.
        assertFalse(decor.isGarlandsVisible)
        assertFalse(decor.isSnowmanVisible)
        assertFalse(decor.winterAllowed.value)

        // Dec 20: garlands and snowman, inside the Dec 12..Dec 26 window.
        moment.setGmt(Clock.makeTime(2025, 12, 20, 12, 0, 0))
        moment.apply()
        assertTrue(decor.isGarlandsVisible)
        assertTrue(decor.isSnowmanVisible)
        assertTrue(decor.winterAllowed.value)
        assertEquals(1, garlandEvents)

        // Jan 12: past the northern close date (Jan 10), still before the southern one (Jan 15).
        moment.setGmt(Clock.makeTime(2026, 1, 12, 12, 0, 0))
        moment.apply()
        assertFalse(decor.winterAllowed.value)
        assertFalse(decor.isGarlandsVisible)
        location.select(south)
        assertTrue(decor.isGarlandsVisible)
        assertEquals(3, garlandEvents)

        // The snowman stays until Jun 1 while the season is winter.
        assertTrue(decor.isSnowmanVisible)
        moment.setGmt(Clock.makeTime(2026, 6, 2, 12, 0, 0))
        moment.apply()
        assertFalse(decor.isSnowmanVisible)
        decor.dispose()
        renderer.threadController.post { renderer.dispose() }
    }

    /** In December Ded Moroz may come to his region (Russia) and Santa elsewhere, Santa only until Dec 26; in July neither. */
    @Test
    fun winterVisitorsFollowTheDecorDatesAndTheRegion() {
        LocationInfoCache.put(LocationInfo.parse("""{"id": "visit-ru", "name": "m", "country": "ru", "lat": 55.75, "lon": 37.62}""")!!)
        LocationInfoCache.put(LocationInfo.parse("""{"id": "visit-se", "name": "s", "country": "se", "lat": 59.33, "lon": 18.07}""")!!)
        val location = LocationModel()
        location.select("visit-ru")
        val moment = WeatherState()
        moment.setGmt(Clock.makeTime(2026, 12, 31, 12, 0, 0))
        moment.apply()
        val context = LandscapeContext(stage(), location, moment)
        assertEquals(Regions.morozRegionId(), context.regionId)
        assertTrue(context.seasonInfo.isMorozEnabled())
        assertFalse(context.seasonInfo.santaEnabled.value)

        moment.setGmt(Clock.makeTime(2026, 12, 20, 12, 0, 0))
        moment.apply()
        location.select("visit-se")
        assertFalse(context.regionId == Regions.morozRegionId())
        assertTrue(context.seasonInfo.santaEnabled.value)

        moment.setGmt(Clock.makeTime(2026, 7, 10, 12, 0, 0))
        moment.apply()
        assertFalse(context.seasonInfo.isMorozEnabled())
        assertFalse(context.seasonInfo.santaEnabled.value)
        renderer.threadController.post { renderer.dispose() }
    }

    @Test
    fun seasonalEventFollowsItsDateRange() {
        val location = LocationModel()
        location.select(place("event-home", 51.5))
        val moment = WeatherState()
        moment.setGmt(Clock.makeTime(2026, 6, 1, 12, 0, 0))
        moment.apply()
        val tracker = SeasonalEventsTracker(LandscapeContext(stage(), location, moment))
        var changes = 0
        tracker.changeEvent.add { changes++ }
        assertFalse(tracker.isSeasonActive)

        // Two days before Jun 11: the pre-start flag only.
        moment.setGmt(Clock.makeTime(2026, 6, 9, 12, 0, 0))
        moment.apply()
        assertEquals(2L, tracker.untilStart)
        assertTrue(tracker.isNewYearActive)
        assertFalse(tracker.isChristmasActive)

        // Inside Jun 11..Jul 19, both ends included; after it, nothing.
        moment.setGmt(Clock.makeTime(2026, 7, 19, 12, 0, 0))
        moment.apply()
        assertTrue(tracker.isChristmasActive)
        assertFalse(tracker.isNewYearActive)
        moment.setGmt(Clock.makeTime(2026, 7, 20, 12, 0, 0))
        moment.apply()
        assertFalse(tracker.isSeasonActive)
        assertEquals(3, changes)
        renderer.threadController.post { renderer.dispose() }
    }
}
