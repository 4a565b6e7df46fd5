package astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Where the sun is in the sky of a place at a GMT time (low-precision solar formulas). */
object SunPosition {
    /** The sun's elevation above the horizon, degrees, at [gmt] (ms) and [latitude], [longitude] (degrees). */
    fun elevation(gmt: Long, latitude: Double, longitude: Double): Double {
        val d = gmt / 86_400_000.0 - 10_957.5 // days since J2000.0
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val ra = atan2(cos(e) * sin(l), cos(l))
        val dec = asin(sin(e) * sin(l))
        val gmst = 18.697374558 + 24.06570982441908 * d
        val hourAngle = Math.toRadians(gmst * 15 + longitude) - ra
        val lat = Math.toRadians(latitude)
        return Math.toDegrees(asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hourAngle)))
    }
}
