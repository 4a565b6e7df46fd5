package yo.lib.mp.model.landscape

import platform.Platform
import yo.lib.mp.model.YoModel

/**
 * Which landscape a geo-location follows, and how it is bound ("binding": where the choice applies,
 * null for the default). Kept per location id.
 */
object GeoLandscapeBinding {
    private const val PREF_PREFIX = "geoLandscapeBinding."

    fun read(locationId: String): String? = Platform.prefs.getString(PREF_PREFIX + locationId, null)

    fun write(locationId: String, landscapeId: String, binding: String?) {
        Platform.prefs.edit().putString(PREF_PREFIX + locationId, binding).apply()
        YoModel.landscapeManager.selectLandscape(locationId, landscapeId)
    }
}
