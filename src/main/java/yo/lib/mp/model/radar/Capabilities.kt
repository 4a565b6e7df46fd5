package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

/** The radar server's capabilities as loaded at [timestamp] (ms). */
class Capabilities(val capabilitiesData: CapabilitiesData, val timestamp: Long)

/** The layers the server offers, by layer id: {"layers": {"<id>": {"times": {...}, "extent": {...}}}}. */
class CapabilitiesData(private val json: JsonObject) {
    fun getImageData(layerId: String): ImageData? =
        JsonHelper.getObjectAtPath(json, "layers")?.get(layerId)?.let { ImageData(it) }
}

/** One layer: its frame times and the zoom range it has tiles for. */
class ImageData(private val json: JsonElement) {
    val times: ImageTimes?
        get() = JsonHelper.getObjectAtPath(json, "times")?.let { ImageTimes(it) }

    fun getExtent(): Extent? = JsonHelper.getObjectAtPath(json, "extent")?.let {
        Extent(JsonHelper.getIntOrDefault(it, "minZoom", 0), JsonHelper.getIntOrDefault(it, "maxZoom", 0))
    }
}

/** The frame times of a layer, oldest first ("available"), and the index of the latest observed one ("current"). */
class ImageTimes(private val json: JsonElement) {
    val available: List<String>
        get() = JsonHelper.getArray(json, "available")?.map { it.jsonPrimitive.content } ?: emptyList()

    @get:JvmName("currentIndex")
    val current: Int
        get() = JsonHelper.getIntOrDefault(json, "current", -1)

    fun getCurrent(): Int? = current.takeIf { it >= 0 }
}

class Extent(val minZoom: Int, val maxZoom: Int)

internal fun app.location.LocationInfo.getRegionId(): String? = regionId
