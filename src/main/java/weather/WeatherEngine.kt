package weather

import astro.SunPosition
import geo.GeoLocation
import time.Clock

/** Sun times of a place, computed from its position. */
object WeatherEngine {
    /**
     * The GMT time, to the minute, when the sun stands highest during the local day that starts at
     * localDayStart (local time, ms) at the place whose offset from GMT is offset hours.
     */
    fun findSunZenith(position: GeoLocation, localDayStart: Long, offset: Float): Long {
        val start = Clock.shiftByHours(localDayStart, -offset)
        var result = start
        var highest = Double.NEGATIVE_INFINITY
        var t = start
        while (t < start + Clock.DAY) {
            val elevation = SunPosition.elevation(t, position.latitude, position.longitude)
            if (elevation > highest) {
                highest = elevation
                result = t
            }
            t += 60_000L
        }
        return result
    }
}
