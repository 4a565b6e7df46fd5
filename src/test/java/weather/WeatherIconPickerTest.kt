/*
 * Checks `WeatherIconResolver` against the tables in `WeatherIcon` and `WeatherIconFrames`. The
 * `pick` helper fills a fresh `WeatherRecord` with clouds, precipitation mode and intensity, and
 * the thunderstorm flag, then asks the resolver for an icon index by day or night. That index is
 * then read back through `WeatherIcon` for its precipitation level, priority and group.
 */
package weather

import app.system.SystemContext
import app.weather.PrecipitationLevel
import app.world.WeatherRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The time bar's icon picker and the icon tables its overlap and precipitation rules read. */
@RunWith(RobolectricTestRunner::class)
class WeatherIconPickerTest {
    /**
     * Unset precipitation and intensity stay null, so a call with only clouds gives a clouds-only
     * icon.
     */
    private fun pick(clouds: String, precipitation: String? = null, intensity: String? = null, thunderstorm: Boolean = false, isNight: Boolean = false): Int {
        val weather = WeatherRecord()
        weather.state.clouds.mode = clouds
        weather.state.precipitation.mode = precipitation
        weather.state.precipitation.intensity = intensity
        weather.state.thunderstorm = thunderstorm
        return WeatherIconResolver().pickIcon(weather, isNight)
    }

    @Test
    fun theIconShowsTheStrongestWeatherByDayOrNight() {
        // The system context is set up before the first icon is picked.
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        // Clouds alone: the night frame at night, the day frame by day.
        assertEquals(WeatherIconFrames.indexOfCode("clear", false), pick("clear", isNight = true))
        assertNotEquals(pick("clear", isNight = true), pick("clear"))
        // Clouds alone, even overcast, give an icon with no precipitation.
        assertFalse(WeatherIcon.hasPrecipitation(pick("overcast")))

        // Precipitation wins over clouds, at its level; heavier rain and storms win overlaps.
        val light = pick("overcast", "rain", "light")
        val heavy = pick("overcast", "rain", "heavy")
        val storm = pick("overcast", "rain", "light", thunderstorm = true)
        assertEquals(PrecipitationLevel.LIGHT, WeatherIcon.getPrecipitationLevel(light))
        assertEquals(PrecipitationLevel.HEAVY, WeatherIcon.getPrecipitationLevel(heavy))
        assertTrue(WeatherIcon.getPriority(heavy) > WeatherIcon.getPriority(light))
        // A thunderstorm with light rain outranks heavy rain without one, yet its group stays
        // "rain".
        assertTrue(WeatherIcon.getPriority(storm) > WeatherIcon.getPriority(heavy))
        assertEquals("rain", WeatherIcon.getGroup(storm))
        // Mixed precipitation falls in the "rain" group, and snow has its own group.
        assertEquals("rain", WeatherIcon.getGroup(pick("overcast", "mixed", "regular")))
        assertEquals("snow", WeatherIcon.getGroup(pick("overcast", "snow", "regular")))
    }
}
