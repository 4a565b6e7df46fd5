package astro

import geo.GeoLocation

/** The sun of a place at a chosen time: its elevation (value, degrees) and whether it is up (flag). */
class SunCalculator {
    class Result(val value: Double, val flag: Boolean)

    private var gmt = 0L

    fun setGmt(gmt: Long) {
        this.gmt = gmt
    }

    fun compute(position: GeoLocation): Result {
        val elevation = SunPosition.elevation(gmt, position.latitude, position.longitude)
        return Result(elevation, elevation > 0.0)
    }
}
