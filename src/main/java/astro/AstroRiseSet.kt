package astro

import geo.GeoLocation
import time.Clock

/**
 * Rise and set of the sun over a place on one local day ([localDate], the place [offset] hours from
 * GMT): "sunRiseSet" at the visible horizon, "humanDark" at civil dusk (6° below). [kind]
 * "moonRiseSet" is not computed (rise and set stay unknown, 0). Times are GMT ms, 0 when the
 * sun does not cross that day.
 */
class AstroRiseSet(position: GeoLocation, localDate: Long, offset: Float, private val kind: String) {
    var rise: Long = 0L
        private set
    var set: Long = 0L
        private set

    init {
        val horizon = when (kind) {
            "sunRiseSet" -> -0.833
            "humanDark" -> -6.0
            else -> Double.NaN
        }
        if (!horizon.isNaN()) {
            val start = Clock.shiftByHours(Clock.startOfDay(localDate), -offset)
            val step = 60_000L * 5
            var previous = SunPosition.elevation(start, position.latitude, position.longitude) - horizon
            var t = start + step
            while (t <= start + Clock.DAY) {
                val e = SunPosition.elevation(t, position.latitude, position.longitude) - horizon
                if (previous <= 0 && e > 0 && rise == 0L) rise = t
                if (previous > 0 && e <= 0 && set == 0L) set = t
                previous = e
                t += step
            }
        }
    }

    /** rise and set, as moment.AstroLabels calls them. */
    fun riseTime(): Long = rise

    fun setTime(): Long = set

    override fun toString(): String = "$kind: rise=${Clock.format(rise)}, set=${Clock.format(set)}"
}
