package app.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonHelper

/**
 * The server's description of a place (its "l" node): id, name, coordinates, time zone, digest,
 * the city a district belongs to, the landscapes bound to it.
 */
class LocationInfoData(node: JsonObject) {
    var node: JsonObject = node
        private set

    /** A district belongs to a city, whose id and digest it carries. */
    val isDistrict: Boolean
        get() = cityId() != null

    fun updateNode(node: JsonObject) {
        this.node = node
    }

    fun id(): String = IdUtils.requireNormalized(JsonHelper.getString(node, "id"))

    fun digest(): String? = JsonHelper.getString(node, "digest")

    fun cityId(): String? = JsonHelper.getString(node, "city")

    fun cityDigest(): String? = JsonHelper.getString(node, "e_city_digest")

    fun landscapes(): Array<LandscapeItem>? {
        val array: JsonArray = JsonHelper.getArray(node, "landscapes") ?: return null
        return array.map { LandscapeItem(it.jsonObject) }.toTypedArray()
    }

    /** A landscape bound to the place; items are the same when their names are. */
    class LandscapeItem(node: JsonObject) {
        private val name: String = JsonHelper.getString(node, "name") ?: ""
        val version: Int = JsonHelper.getIntOrDefault(node, "version", 0)
        val path: String? = JsonHelper.getString(node, "path")
        private var isNew = false
        private var isUpdated = false

        fun name(): String = name

        fun setNew(value: Boolean) {
            isNew = value
        }

        fun setUpdated(value: Boolean) {
            isUpdated = value
        }

        override fun equals(other: Any?): Boolean = other is LandscapeItem && other.name == name

        override fun hashCode(): Int = name.hashCode()
    }
}
