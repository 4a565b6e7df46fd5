package fb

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
}
