package yo.lib.mp.model

import platform.Platform
import rs.core.event.EventSignal
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.RandomLandscapeController

/**
 * Which landscape each location shows. A location's landscape id is a landscape id or "#random";
 * resolving turns "#random" into the random controller's current pick. Locations with no landscape
 * chosen show [defaultLandscapeId]. onChange is dispatched when a selection changes.
 */
class LandscapeManager {
    val onChange = EventSignal()

    val defaultLandscapeId: String = "com.yowindow.village"

    var randomController: RandomLandscapeController = RandomLandscapeController(this)

    /** Where the user's own landscapes are kept; the host picks it once options are loaded. */
    var diskRepo: yo.lib.mp.model.landscape.LandscapeDiskRepository = yo.lib.mp.model.landscape.LandscapeFileRepository()

    /** The landscape id of the selected location. */
    val selectedLandscapeId: String
        get() = findLandscapeIdForLocationId(YoModel.locationManager.selectedId)

    /** The landscape id chosen for the location, "#random" included; the default when none. */
    fun findLandscapeIdForLocationId(locationId: String?): String {
        val key = bindingKey(locationId) ?: return defaultLandscapeId
        return Platform.prefs.getString(key, null) ?: defaultLandscapeId
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        if (landscapeId == RANDOM) return randomController.currentId
        return landscapeId
    }

    fun resolveLandscapeId(landscapeId: String): String = resolveLandscapeIdOrNull(landscapeId) ?: defaultLandscapeId

    fun resolveLandscapeIdForLocationId(locationId: String?): String =
        resolveLandscapeId(findLandscapeIdForLocationId(locationId))

    fun selectLandscape(locationId: String, landscapeId: String) {
        val key = checkNotNull(bindingKey(locationId)) { "locationId not resolved, locationId=$locationId" }
        if (Platform.prefs.getString(key, null) == landscapeId) return
        Platform.prefs.edit().putString(key, landscapeId).apply()
        onChange.dispatch()
    }

    /** The landscape id chosen for the location, null when none is. */
    fun findBoundLandscapeId(locationId: String?): String? {
        val key = bindingKey(locationId) ?: return null
        return Platform.prefs.getString(key, null)
    }

    private fun bindingKey(locationId: String?): String? {
        val id = YoModel.locationManager.resolveId(locationId) ?: locationId ?: return null
        return PREF_PREFIX + id
    }

    companion object {
        private const val RANDOM = "#random"
        private const val PREF_PREFIX = "landscapeManager.landscape."
    }
}
