package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

/** The landscape showcase: the landscape server's groups of landscapes, with the user's state of each group. */
class ShowcaseModel {
    var groups: List<GroupModel> = emptyList()
    var isLoaded = false
}

/** A showcase group: what the server says about it and what the user has seen of it. */
class GroupModel(val groupId: Int, val serverModel: GroupServerModel, val localModel: GroupLocalModel)

/** A group as the server lists it: {"id", "name", "premium", "landscapes": [...]}. */
class GroupServerModel(val name: String, val isPremium: Boolean, val landscapes: List<ShowcaseLandscapeModel>)

/** The user's state of a group: when it first appeared, whether it still counts as new, whether the user was told of it. */
class GroupLocalModel {
    var timestamp: Long = time.Clock.now()
    var isNew = true
    var isNotified = false

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        JsonHelper.putLong(map, "timestamp", timestamp)
        JsonHelper.putBoolean(map, "isNew", isNew)
        JsonHelper.putBoolean(map, "isNotified", isNotified)
        return JsonObject(map)
    }

    fun readJson(obj: JsonObject?) {
        timestamp = JsonHelper.getLongOrDefault(obj, "timestamp", timestamp)
        isNew = JsonHelper.getBoolean(obj, "isNew", isNew)
        isNotified = JsonHelper.getBoolean(obj, "isNotified", isNotified)
    }
}

/** A landscape of the showcase: {"id", "name", "downloads", "premium", "water", "views": ["night", ...]}. */
class ShowcaseLandscapeModel(
    val id: Int,
    val name: String,
    val downloads: Int,
    val isPremium: Boolean,
    val isWithWater: Boolean,
    private val views: List<String>
) {
    fun hasView(viewId: String): Boolean = views.contains(viewId)

    companion object {
        fun fromJson(obj: JsonObject): ShowcaseLandscapeModel = ShowcaseLandscapeModel(
            JsonHelper.getIntOrDefault(obj, "id", 0),
            JsonHelper.getStringOrDefault(obj, "name", ""),
            JsonHelper.getIntOrDefault(obj, "downloads", 0),
            JsonHelper.getBoolean(obj, "premium"),
            JsonHelper.getBoolean(obj, "water"),
            JsonHelper.getArray(obj, "views")?.map { it.jsonPrimitive.content }.orEmpty()
        )

        fun groupFromJson(obj: JsonObject): GroupServerModel = GroupServerModel(
            JsonHelper.getStringOrDefault(obj, "name", ""),
            JsonHelper.getBoolean(obj, "premium"),
            obj["landscapes"]?.jsonArray?.map { fromJson(it as JsonObject) }.orEmpty()
        )
    }
}
