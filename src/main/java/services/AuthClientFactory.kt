package services

import maps.MapFactory
import maps.YoMap

/** The program's service clients: the map. */
object AuthClientFactory {
    private val mapFactory = MapFactory { activity -> YoMap(activity) }

    fun getMapFactory(): MapFactory = mapFactory
}
