package yo.lib.mp.model.landscape

import platform.Platform
import yo.lib.mp.model.YoModel

/**
 * The landscape of a geolocation location and how far it applies ([binding], e.g. to the
 * current city only or everywhere; null when not bound).
 */
object GeoLandscapeBinding {
    private const val PREFIX = "geoLandscapeBinding."

    /** "#home" reads the home place's binding, which [write] keeps under the place's id. */
    fun read(locationId: String?): String? {
        if (locationId == null) return null
        return Platform.prefs.getString(PREFIX + (YoModel.locationManager.resolveId(locationId) ?: return null), null)
    }

    fun write(locationId: String, landscapeId: String, binding: String?) {
        YoModel.landscapeManager.selectLandscape(locationId, landscapeId)
        Platform.prefs.edit().putString(PREFIX + (YoModel.locationManager.resolveId(locationId) ?: locationId), binding).apply()
    }
}
