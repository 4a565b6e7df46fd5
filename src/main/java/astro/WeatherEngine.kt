package astro

import geo.GeoLocation

/** The sun's position over a place at a set time (WeatherLoadController tells night by its elevation). */
class WeatherEngine {
    private var time = 0L

    fun setTime(gmt: Long) {
        time = gmt
    }

    fun calculate(position: GeoLocation): AstroPositions.Position =
        SunPosition.horizontal(time, position.latitude, position.longitude, false)
}
