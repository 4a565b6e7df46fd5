package fb

import org.json.JSONArray

/**
 * The frames of a texture atlas, as its .bin file lists them: each has a name and, as text, its
 * rectangle in the atlas image and its offset.
 */
class AtlasData(private val entries: List<Entry>) {
    fun getEntryCount(): Int = entries.size

    fun getEntry(index: Int): Entry = entries[index]

    class Entry(
        private val name: String,
        private val x: String?,
        private val y: String?,
        private val width: String?,
        private val height: String?,
        private val offsetX: String?,
        private val offsetY: String?,
    ) {
        fun name(): String = name
        fun x(): String? = x
        fun y(): String? = y
        fun width(): String? = width
        fun height(): String? = height
        fun offsetX(): String? = offsetX
        fun offsetY(): String? = offsetY
    }

    companion object {
        /**
         * Reads the JSON form of the file: an array of frames, e.g.
         * [{"name":"button","x":"0","y":"0","width":"64","height":"32","offsetX":"0","offsetY":"0"}].
         */
        fun parse(text: String): AtlasData {
            val a = JSONArray(text)
            return AtlasData(List(a.length()) { index ->
                val o = a.getJSONObject(index)
                fun text(key: String): String? = if (o.isNull(key)) null else o.get(key).toString()
                Entry(o.getString("name"), text("x"), text("y"), text("width"), text("height"), text("offsetX"), text("offsetY"))
            })
        }
    }
}
