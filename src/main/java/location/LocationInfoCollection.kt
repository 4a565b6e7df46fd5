package location

import app.location.LocationInfo
import yo.lib.mp.model.YoModel

/** The location infos in memory; the info of a location that is asked for must be loaded. */
object LocationInfoCollection {
    @JvmStatic
    fun get(locationId: String): LocationInfo = YoModel.locationManager.requireInfo(locationId)
}
