package astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Where the sun is in the sky of a place at a GMT time (low-precision solar formulas). */
object SunPosition {
    /** The sun's elevation above the horizon, degrees, at [gmt] (ms) and [latitude], [longitude] (degrees). */
    fun elevation(gmt: Long, latitude: Double, longitude: Double): Double =
        horizontal(gmt, latitude, longitude, false).elevation

    /** Azimuth (degrees from north, clockwise) and elevation of the sun, or of the moon when [moon]. */
    fun horizontal(gmt: Long, latitude: Double, longitude: Double, moon: Boolean): AstroPositions.Position {
        val d = gmt / 86_400_000.0 - 10_957.5 // days since J2000.0
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val lon: Double
        val lat: Double
        if (moon) {
            // Main terms of the moon's ecliptic longitude and latitude.
            val l = Math.toRadians(218.316 + 13.176396 * d)
            val m = Math.toRadians(134.963 + 13.064993 * d)
            val f = Math.toRadians(93.272 + 13.229350 * d)
            lon = l + Math.toRadians(6.289) * sin(m)
            lat = Math.toRadians(5.128) * sin(f)
        } else {
            val g = Math.toRadians(357.529 + 0.98560028 * d)
            lon = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.020 * sin(2 * g))
            lat = 0.0
        }
        val ra = atan2(sin(lon) * cos(e) - Math.tan(lat) * sin(e), cos(lon))
        val dec = asin(sin(lat) * cos(e) + cos(lat) * sin(e) * sin(lon))
        val gmst = 18.697374558 + 24.06570982441908 * d
        val h = Math.toRadians(gmst * 15 + longitude) - ra
        val phi = Math.toRadians(latitude)
        val elevation = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
        val azimuth = atan2(sin(h), cos(h) * sin(phi) - Math.tan(dec) * cos(phi)) + Math.PI
        return AstroPositions.Position(Math.toDegrees(azimuth), Math.toDegrees(elevation))
    }
}
