package fb

import org.json.JSONArray
import org.json.JSONObject

/**
 * A node of a sprite tree's .bin file: type ("image", "movieClip", else a container), name,
 * position, pivot, rotation and alpha as text, "registered" ("true" when the node is built by
 * name), the texture region (or, for a clip, regions) and the children.
 */
class DisplayObjectData(
    val type: String?,
    val name: String?,
    val x: String?,
    val y: String?,
    val pivotX: String?,
    val pivotY: String?,
    val rotation: String?,
    val alpha: String?,
    val registered: String?,
    val region: DisplayObjectRegion?,
    private val regions: List<DisplayObjectRegion>,
    private val children: List<DisplayObjectData>,
) {
    val regionCount: Int
        get() = regions.size

    val childCount: Int
        get() = children.size

    fun getRegion(index: Int): DisplayObjectRegion = regions[index]

    fun getChild(index: Int): DisplayObjectData = children[index]

    companion object {
        /**
         * Reads the JSON form of the file: one node object, e.g.
         * {"name":"root","children":[{"type":"image","name":"tree","registered":"true","x":"10","y":"20",
         * "region":{"left":0,"top":0,"width":64,"height":128}}]}; a clip has "regions": [ ... ].
         */
        fun parse(text: String): DisplayObjectData = read(JSONObject(text))

        private fun read(o: JSONObject): DisplayObjectData {
            val regions = o.optJSONArray("regions")
            val children = o.optJSONArray("children")
            return DisplayObjectData(
                text(o, "type"), text(o, "name"), text(o, "x"), text(o, "y"), text(o, "pivotX"),
                text(o, "pivotY"), text(o, "rotation"), text(o, "alpha"), text(o, "registered"),
                o.optJSONObject("region")?.let { readRegion(it) },
                list(regions) { readRegion(regions!!.getJSONObject(it)) },
                list(children) { read(children!!.getJSONObject(it)) },
            )
        }

        private fun readRegion(o: JSONObject) =
            DisplayObjectRegion(o.getInt("left"), o.getInt("top"), o.getInt("width"), o.getInt("height"))

        private fun <T> list(a: JSONArray?, item: (Int) -> T): List<T> =
            if (a == null) emptyList() else List(a.length(), item)

        private fun text(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.get(key).toString()
    }
}
