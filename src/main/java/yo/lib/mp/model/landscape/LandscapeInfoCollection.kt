package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import platform.Platform
import rs.core.json.JsonHelper

/**
 * The main-thread [LandscapeInfo] of every landscape the program knows, by id. The user's state of
 * each (open count, trial, attributes) is kept in the preferences; apply() saves it.
 */
object LandscapeInfoCollection {
    private const val PREF_KEY = "landscapeInfoCollection"

    private val infos = LinkedHashMap<String, LandscapeInfo>()
    private var loaded = false

    /** Dispatched when the landscapes have changed (one opened), apart from any location's choice of landscape. */
    val onChange = rs.core.event.EventSignal()

    fun notifyChanged() = onChange.dispatch()

    fun getOrNull(id: String?): LandscapeInfo? {
        if (id == null) return null
        load()
        return infos[id]
    }

    fun get(id: String): LandscapeInfo = checkNotNull(getOrNull(id)) { "LandscapeInfo not found, id=$id" }

    /** The info of [id], created (with its saved state) when the program meets the landscape. */
    fun getOrCreate(id: String): LandscapeInfo {
        load()
        return infos.getOrPut(id) {
            val info = LandscapeInfo(id)
            info.markMain()
            info
        }
    }

    /** Saves the state of every info. */
    fun apply() {
        load()
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        infos.forEach { (id, info) -> map[id] = info.writeJson() }
        Platform.prefs.edit().putString(PREF_KEY, JsonHelper.toJsonString(JsonObject(map))).apply()
    }

    private fun load() {
        if (loaded) return
        loaded = true
        val obj = JsonHelper.parseObjectSafely(Platform.prefs.getString(PREF_KEY, null))
        for ((id, e) in obj.orEmpty()) {
            val info = LandscapeInfo(id)
            info.markMain()
            (e as? JsonObject)?.let { info.readJson(it) }
            infos[id] = info
        }
        // The built-in landscapes are always known; their manifest comes with their files, in the
        // program's assets (landscape.ywlj: the view's size), else it is the default one.
        for (id in NativeLandscapeIds.IDS) {
            val info = infos.getOrPut(id) { LandscapeInfo(id).also { it.markMain() } }
            val path = "landscape/" + NativeLandscapeIds.findShortId(id)
            if (!info.hasManifest) info.manifest = readAssetManifest(path) ?: LandscapeManifest()
            // Their files come with the program, in its assets.
            if (info.localPath == null) info.localPath = path
        }
    }

    private fun readAssetManifest(path: String): LandscapeManifest? {
        val text = rs.core.file.FileTextReader.readText("assets://$path/landscape.ywlj") ?: return null
        val obj = JsonHelper.parseObjectSafely(text) ?: return null
        return LandscapeManifest().also {
            it.readJson(obj)
            it.seal()
        }
    }
}
