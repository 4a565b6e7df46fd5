package yo.lib.mp.gl.sound

import util.Interpolator

/**
 * Volume of a calm-weather sound by wind speed (m/s): 1 in calm air, falling to 0.1 at 8 m/s and
 * above.
 */
object WindVolume {
    fun computeVolume(windSpeed: Double): Float {
        return Interpolator.interpolate(windSpeed.toFloat(), 0f, 8f, 1f, 0.1f)
    }
}
