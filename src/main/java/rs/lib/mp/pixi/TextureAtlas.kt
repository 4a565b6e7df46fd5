/*
 * Maps region names from atlas data to rectangles within one texture, and builds new TextureRegion
 * and SubTextureImage objects from them on each request. Entry coordinates are parsed from
 * strings, with null, blank or non-integer values read as 0, and every y is shifted by yOffset.
 * Prefix queries return the matching names sorted case-insensitively, and createTextures turns
 * those names into regions.
 */
package rs.lib.mp.pixi

import fb.AtlasData
import geometry.Rect2
import logging.Log

open class TextureAtlas(private val texture: MpTexture, atlas: AtlasData, yOffset: Int) {
    /**
     * Insertion-ordered. A duplicate name keeps the later entry's frame but the earlier entry's
     * position.
     */
    private val frames: MutableMap<String, Rect2> = LinkedHashMap()
    private var ownsTexture = true

    init {
        val count = atlas.getEntryCount()
        var index = 0
        while (index < count) {
            val entry = atlas.getEntry(index)
            val name = entry.name()
            // Example: x "12", y "4" and yOffset 100 give a frame at (12, 104).
            val frame =
                Rect2(
                    parseIntOrZero(entry.x()).toFloat(),
                    parseIntOrZero(entry.y()).toFloat() + yOffset,
                    parseIntOrZero(entry.width()).toFloat(),
                    parseIntOrZero(entry.height()).toFloat()
                )
            entry.offsetX()
            entry.offsetY()
            frames[name] = frame
            index++
        }
    }

    fun getRequiredImage(name: String): SubTextureImage {
        val image = getImage(name)
        if (image == null) {
            // The name is logged before throwing, so the missing key shows up in the log.
            Log.putString("name", name)
            throw IllegalStateException("image is null")
        }
        return image
    }

    fun getImage(name: String): SubTextureImage? {
        val region = getTextureRegion(name) ?: return null
        // Each call builds a new image, named after its region.
        val image = SubTextureImage(region)
        image.name = name
        return image
    }

    /** A new image of the named region; throws when the atlas has none. */
    fun createImage(name: String): SubTextureImage = getRequiredImage(name)

    /** A new image of the region named [key]; null when the atlas has none. */
    fun getDisplayObjectForKeyOrNull(key: String): DisplayObject? = getImage(key)

    /**
     * Throws IllegalStateException through checkNotNull when the name is absent.
     */
    fun getRequiredTextureRegion(name: String): TextureRegion = checkNotNull(getTextureRegion(name))

    fun getTextureRegion(name: String): TextureRegion? {
        val frame = frames.get(name) ?: return null
        return TextureRegion(texture, frame)
    }

    fun createTextures(
        prefix: String = "",
        list: ArrayList<TextureRegion>? = null
    ): Array<TextureRegion> {
        // A list passed in is appended to, so the returned array also holds whatever the list held
        // before.
        val list = list ?: ArrayList<TextureRegion>()
        val names = getNamesByPrefix(prefix)
        val n = names.size
        for (i in 0..n - 1) {
            val name = names[i]
            val region = getTextureRegion(name)
            if (region != null) {
                list.add(region)
            }
        }
        return list.toTypedArray()
    }

    /**
     * Releases the texture only while the atlas owns it; the flag starts true.
     */
    fun releaseTexture() {
        if (ownsTexture) {
            texture.release()
        }
    }

    fun getNamesByPrefix(prefix: String): List<String> {
        val names = ArrayList<String>()
        val set = frames.keys
        for (name in set) {
            // indexOf == 0 means the name starts with the prefix; an empty prefix matches every
            // name.
            if (name.indexOf(prefix) == 0) {
                names.add(name)
            }
        }
        // The sort is lexical, not numeric: "Walk10" comes before "walk2" because '1' < '2'.
        names.sortWith(NameComparator())
        return names
    }

    fun getFrame(name: String) = frames.get(name)

    private class NameComparator : Comparator<String?> {
        fun compareNames(name1: String?, name2: String?): Int {
            // Null sorts before any string; two nulls are equal.
            if (name1 == null && name2 == null) {
                return 0
            }
            if (name1 == null) {
                return -1
            }
            return if (name2 == null) {
                1
            } else name1.compareTo(name2, ignoreCase = true)
        }

        override fun compare(o1: String?, o2: String?): Int {
            return compareNames(o1, o2)
        }
    }

    val baseTexture get() = texture

    /**
     * Null, empty or non-integer text gives 0; for example "3.5" makes toInt throw, and the result
     * is 0.
     */
    fun parseIntOrZero(s: String?): Int {
        if (s == null || "" == s) {
            return 0
        }
        try {
            return s.toInt()
        } catch (e: NumberFormatException) {
            // not a number, fall back to zero
        }
        return 0
    }
}
