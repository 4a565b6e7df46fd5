package astro

import geo.GeoLocation

/** The sun and the moon in the sky of a place at a GMT time. */
class AstroPositions(position: GeoLocation, gmt: Long) {
    /** Azimuth (degrees from north, clockwise) and elevation above the horizon (degrees). */
    class Position(val azimuth: Double, val elevation: Double)

    val sun: Position = SunPosition.horizontal(gmt, position.latitude, position.longitude, false)
    val moon: Position = SunPosition.horizontal(gmt, position.latitude, position.longitude, true)
}
