package hostmodel

import yo.lib.mp.model.YoModel

/** The landscape choices of the host's screens: the wallpaper shows the home. */
class HostStorage {
    /** The landscape id chosen for the location ("#random" included). */
    fun getLandscapeFile(locationId: String): String? = YoModel.landscapeManager.findLandscapeIdForLocationId(locationId)

    /** The location whose landscape binding the wallpaper settings write: the home. */
    val geoBindingPath: String
        get() = "#home"
}
