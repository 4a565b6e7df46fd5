/*
 * Caches one rendered glyph per character code for a single style, rendering a glyph on its first
 * request through a GlyphRenderer built from the same manager and style. clear() calls update() on
 * every cached item and then empties the map, so later lookups render again.
 */
package scene.actors

abstract class FontCache(private val fontManager: FontManager, private val style: ControlPlacement) {
    val renderer = GlyphRenderer(fontManager, style)
    private val cache = HashMap<Int, CharItem>()

    open fun recycleAll() {
        for((_, value) in cache) {
            value.update()
        }
    }

    val ascent: Int
        get() = renderer.ascent

    val descent: Int
        get() = renderer.descent

    /**
     * Android reports ascent as negative, so with ascent -30 and descent 8 the line height is 38.
     */
    val lineHeight: Int
        get() = descent - ascent

    fun clear() {
        for (entry in cache) {
            entry.value.update()
        }
        cache.clear()
    }

    fun getGlyph(c: Char): CharItem {
        var result = cache.get(c.code)
        if (result == null) {
            result = renderer.renderGlyph(c)
            cache.put(c.code, result)
        }
        return result
    }

}
