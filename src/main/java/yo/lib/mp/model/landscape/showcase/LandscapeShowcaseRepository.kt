package yo.lib.mp.model.landscape.showcase

import app.thread.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import platform.Platform
import rs.core.event.EventSignal
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonHelper
import rs.core.log
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscape showcase: loaded from the landscape server ("<base>/showcase"), kept in the
 * preferences (the showcase database) with the user's state of each group. Every landscape of the
 * showcase becomes known to LandscapeInfoCollection with its server info (premium or not).
 * Used on the main thread.
 */
class LandscapeShowcaseRepository {
    var showcaseModel = ShowcaseModel()
        private set

    var isShowcaseLoading = false
        private set

    /** Dispatched on the main thread when a load from the server ends, loaded or not. */
    val onShowcaseLoadFinished = EventSignal()

    /** Dispatched when readShowcaseDatabase() has read the stored showcase (if any). */
    val onReadShowcaseFinished = EventSignal()

    val showcaseUrl: String
        get() = LandscapeServer.getLandscapeBaseUrl() + "/showcase"

    /** Starts loading the showcase from the server, unless a load runs. */
    fun requestLoadShowcaseTask() {
        if (isShowcaseLoading) return
        isShowcaseLoading = true
        val task = JsonDownloadTask(showcaseUrl)
        task.onFinishCallback = {
            isShowcaseLoading = false
            val json = task.json as? JsonObject
            if (task.isSuccess && json != null) {
                apply(json, showcaseModel.groups)
                write()
            } else {
                log("LandscapeShowcaseRepository", "load failed: ${task.error}")
            }
            onShowcaseLoadFinished.dispatch()
        }
        task.start()
    }

    /** Reads the stored showcase off the main thread, then dispatches onReadShowcaseFinished. */
    fun readShowcaseDatabase() {
        Clock.io.post {
            val stored = JsonHelper.parseObjectSafely(Platform.prefs.getString(PREF_KEY, null))
            Clock.mainThread.post {
                val server = stored?.get("server") as? JsonObject
                if (server != null && !showcaseModel.isLoaded) {
                    val local = stored["local"] as? JsonObject
                    apply(server, emptyList(), local)
                }
                onReadShowcaseFinished.dispatch()
            }
        }
    }

    /** Saves the user's state of the group. */
    fun writeGroupAsync(group: GroupModel) {
        log("LandscapeShowcaseRepository", "writeGroupAsync: ${group.groupId}")
        write()
    }

    private var serverJson: JsonObject? = null

    private fun apply(json: JsonObject, oldGroups: List<GroupModel>, storedLocal: JsonObject? = null) {
        serverJson = json
        val groups = json["groups"]?.jsonArray.orEmpty().map { e ->
            val obj = e as JsonObject
            val id = JsonHelper.getIntOrDefault(obj, "id", 0)
            val local = oldGroups.firstOrNull { it.groupId == id }?.localModel ?: GroupLocalModel()
            storedLocal?.let { local.readJson(it[id.toString()] as? JsonObject) }
            GroupModel(id, ShowcaseLandscapeModel.groupFromJson(obj), local)
        }
        for (group in groups) {
            for (landscape in group.serverModel.landscapes) {
                val info = LandscapeInfoCollection.getOrCreate(LandscapeServer.resolvePhotoLandscapeId(landscape.id.toString()))
                info.serverInfo = LandscapeInfo.ServerInfo().also { it.isPremium = landscape.isPremium }
            }
        }
        showcaseModel = ShowcaseModel().also {
            it.groups = groups
            it.isLoaded = true
        }
    }

    private fun write() {
        val server = serverJson ?: return
        val local = LinkedHashMap<String, JsonElement>()
        showcaseModel.groups.forEach { local[it.groupId.toString()] = it.localModel.writeJson() }
        val text = JsonHelper.toJsonString(JsonObject(mapOf("server" to server, "local" to JsonObject(local))))
        Platform.prefs.edit().putString(PREF_KEY, text).apply()
    }

    companion object {
        private const val PREF_KEY = "landscapeShowcase"
    }
}
