package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import rs.core.thread.AuthState

/**
 * One view of a landscape manifest (the default view is the manifest's top level, the others are
 * its "views" entries): picture size, horizon level in meters (-1 when unknown), sky and photo
 * credits, and the level the HUD may cover.
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) : AuthState() {
    var id: String? = null
        set(value) {
            assertSeal()
            field = value
        }

    var width: Int = 0
        set(value) {
            assertSeal()
            field = value
        }

    var height: Int = 0
        set(value) {
            assertSeal()
            field = value
        }

    var horizonLevel: Int = -1
        set(value) {
            assertSeal()
            field = value
        }

    var wantSky: Boolean = false
        set(value) {
            assertSeal()
            field = value
        }

    var wasSkyAutoMasked: Boolean = false
        set(value) {
            assertSeal()
            field = value
        }

    /** The level (in landscape levels) above which the HUD covers the picture; -1 when not given. */
    var hudConflictLevel: Int = -1
        set(value) {
            assertSeal()
            field = value
        }

    /** How far the photo is turned to stand upright, in degrees (0, 90, 180, 270). */
    var rotation: Int = 0
        set(value) {
            assertSeal()
            field = value
        }

    var photoAuthor: String? = null
    var photoUrl: String? = null

    fun readJson(obj: JsonObject) {
        width = JsonHelper.getIntOrDefault(obj, "width", 0)
        height = JsonHelper.getIntOrDefault(obj, "height", 0)
        horizonLevel = JsonHelper.getIntOrDefault(obj, "horizonLevel", -1)
        hudConflictLevel = JsonHelper.getIntOrDefault(obj, "hudConflictLevel", -1)
        wantSky = JsonHelper.getBoolean(obj, "wantSky", false)
        wasSkyAutoMasked = JsonHelper.getBoolean(obj, "wasSkyAutoMasked", false)
        photoAuthor = JsonHelper.getString(obj, "photoAuthor")
        photoUrl = JsonHelper.getString(obj, "photoUrl")
        rotation = JsonHelper.getIntOrDefault(obj, "rotation", 0)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putIntIfChanged(map, "width", width, 0)
        JsonHelper.putIntIfChanged(map, "height", height, 0)
        JsonHelper.putIntIfChanged(map, "horizonLevel", horizonLevel, -1)
        JsonHelper.putIntIfChanged(map, "hudConflictLevel", hudConflictLevel, -1)
        JsonHelper.putBooleanIfChanged(map, "wantSky", wantSky, false)
        JsonHelper.putBooleanIfChanged(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        JsonHelper.putString(map, "photoAuthor", photoAuthor)
        JsonHelper.putString(map, "photoUrl", photoUrl)
        JsonHelper.putIntIfChanged(map, "rotation", rotation, 0)
    }

    /** A copy bound to [manifest]. */
    fun copy(manifest: LandscapeManifest): LandscapeViewManifest {
        val result = LandscapeViewManifest(manifest)
        result.id = id
        result.width = width
        result.height = height
        result.horizonLevel = horizonLevel
        result.hudConflictLevel = hudConflictLevel
        result.wantSky = wantSky
        result.wasSkyAutoMasked = wasSkyAutoMasked
        result.photoAuthor = photoAuthor
        result.photoUrl = photoUrl
        result.rotation = rotation
        return result
    }
}
