/*
 * Maps a location or a latitude/longitude pair to a radar area using fixed boxes.
 */
package radartile

import app.location.LocationInfo

/** Finds the radar area of a location from its position. */
object RadarTileFactory {
    fun getCategory(info: LocationInfo): CardRepository {
        val p = info.getEarthPosition()
        return getCategory(p.latitude, p.longitude)
    }

    /**
     * Boxes are tested in order and the bounds are inclusive. For example, lat 35, lon 140 misses
     * the first three boxes and gives EASTERN_ASIA.
     */
    fun getCategory(lat: Double, lon: Double): CardRepository = when {
        lat in 24.0..50.0 && lon in -125.0..-66.0 -> CardRepository.UNITED_STATES
        lat in 34.0..72.0 && lon in -25.0..45.0 -> CardRepository.EU
        lat in -45.0..-10.0 && lon in 112.0..155.0 -> CardRepository.AUSTRALIA
        lat in 18.0..50.0 && lon in 100.0..146.0 -> CardRepository.EASTERN_ASIA
        else -> CardRepository.OTHER
    }
}
