package id

import geometry.Color2
import weather.WorldContext

/**
 * The light over a landscape at its moment, from the sun's elevation in the landscape's weather:
 * daylight while the sun is up, dimming through dusk to night; lamps are on from dusk. The
 * landscape context holds one, under each name its readers use (light, lightState, lightModel).
 */
class LandscapeLight(private val weather: WorldContext) {
    private val elevation: Float
        get() = weather.sun.elevation

    /** Whether the sun is below the horizon (false while its elevation is unknown). */
    fun isNight(): Boolean = elevation < 0f

    /** Whether lamps are lit: from dusk, when the sun is 3 degrees below the horizon. */
    fun isOn(): Boolean = elevation < DUSK

    /** The colour of the light (0xRRGGBB): white by day, darkening to night blue from 6 degrees up to 12 below. */
    fun color(): Int {
        val e = elevation
        if (e.isNaN() || e >= DAY) return 0xFFFFFF
        val t = ((DAY - e) / (DAY - NIGHT)).coerceIn(0f, 1f)
        fun mix(shift: Int) = (((0xFF - ((NIGHT_COLOR shr shift) and 0xFF)) * (1f - t)) + ((NIGHT_COLOR shr shift) and 0xFF)).toInt()
        return (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /** The colour of shadows cast in this light: darker and clearer by day, faint at night. */
    val shadowColor: Color2
        get() = Color2(0f, 0f, 0f, if (isNight()) 0.15f else 0.35f)

    companion object {
        private const val DAY = 6f
        private const val NIGHT = -12f
        private const val DUSK = -3f
        private const val NIGHT_COLOR = 0x40507A
    }
}
