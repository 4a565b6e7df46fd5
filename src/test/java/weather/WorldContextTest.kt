/*
 * Checks that WorldContext.update turns a weather state, two numbers, a season and a flag into
 * what its readers see, with onChange fired per update. A second test checks that LandscapeLight
 * derives its color and lamps from world.sun.elevation alone.
 */
package weather

import app.world.WeatherRecord
import id.LandscapeLight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The landscape's weather and light as they follow the shown moment. */
class WorldContextTest {
    /**
     * Sets only clouds, precipitation and wind; a null mode stands for none of that kind.
     */
    private fun state(clouds: String?, precipitation: String?, intensity: String?, wind: Float) = WeatherRecord.State().apply {
        this.clouds.mode = clouds
        this.precipitation.mode = precipitation
        this.precipitation.intensity = intensity
        this.wind.speed = wind
    }

    @Test
    fun theMomentsWeatherIsTakenAsItsReadersReadIt() {
        val world = WorldContext()
        var changes = 0
        world.onChange.add { changes++ }

        // At -3, "mixed" precipitation reads as snow, a missing intensity as "regular" and a NaN
        // wind as 0, and "mostlyCloudy" gives cover 0.75.
        world.update(state("mostlyCloudy", "mixed", null, Float.NaN), -3f, 12f, "winter", true)
        assertTrue(world.current.precipitation.isSnow())
        assertEquals("regular", world.current.precipitation.intensity)
        assertEquals(0f, world.wind.speed)
        assertEquals(0.75f, world.sky.clouds.cover)
        assertEquals(-3f, world.temperature.getValue())
        assertTrue(world.isDaytime())
        assertEquals("winter", world.season)
        assertEquals(1, changes)

        // Nothing carries over from the first update: with no precipitation the intensity is null
        // rather than "regular".
        world.update(state("clear", null, null, 6f), 20f, -1f, "summer", true)
        assertFalse(world.sky.hasPrecipitation())
        assertNull(world.current.precipitation.intensity)
        assertEquals(6f, world.current.windSpeed)
        assertTrue(world.isClear())
        assertTrue(world.isNight())
    }

    @Test
    fun theLightDimsFromDayToNightAndLampsAreOnFromDusk() {
        val world = WorldContext()
        val light = LandscapeLight(world)
        assertEquals(0xFFFFFF, light.color())
        assertFalse(light.isOn())
        world.sun.elevation = 10f
        assertEquals(0xFFFFFF, light.color())
        // At -2 it is already night but the lamps stay off; by -4 they are on.
        world.sun.elevation = -2f
        assertTrue(light.isNight())
        assertFalse(light.isOn())
        world.sun.elevation = -4f
        assertTrue(light.isOn())
        world.sun.elevation = -3f
        // -3 lies in the blend: the color is neither the day white nor the color reached at -20.
        val dusk = light.color()
        assertTrue(dusk != 0xFFFFFF && dusk != 0x40507A)
        world.sun.elevation = -20f
        assertEquals(0x40507A, light.color())
    }
}
