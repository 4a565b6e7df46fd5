/*
 * Packs glyph bitmaps into one shared atlas texture, filling it row by row, and hands out one
 * FontCache per ControlPlacement, which the subclass creates on first request. setTexture and the
 * base texture's change signal both reset the packing cursor to just below the atlas's reserved
 * padding and clear every cache. After a change signal, reloadSignal is dispatched so listening
 * labels lay out again and render their glyphs anew. allocateRect and baseTexture need a texture
 * to be set, since checkNotNull throws IllegalStateException while the atlas is null.
 */
package scene.actors

import geometry.Point2
import rs.core.event.EventSignal
import rs.core.log
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF
import rs.lib.mp.pixi.UiAtlas

abstract class FontManager(val renderer: GlRenderStage) {
    companion object

    private var atlas: UiAtlas? = null
    private var textureBaseHeight = 0
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0

    val reloadSignal = EventSignal()

    private val fontCaches: HashMap<ControlPlacement, FontCache> = HashMap()

    private val reloadListener: (Any?) -> Unit = {
        log("FontManager.onTextureReload()")
        cursorX = 0
        cursorY = textureBaseHeight
        rowHeight = 0
        for (fontCache in fontCaches.values) {
            fontCache.clear()
        }
        reloadSignal.dispatch()
    }

    fun releaseAll() {
        for (fontCache in fontCaches.values) {
            fontCache.recycleAll()
        }
        setTexture(null)
    }

    fun getFontCache(style: ControlPlacement): FontCache {
        var cache = fontCaches.get(style)
        if (cache == null) {
            cache = this.createFontCache(this, style)
            fontCaches.put(style, cache)
        }
        return cache
    }

    val baseTexture: MpTexture
        get() = checkNotNull(atlas).baseTexture

    fun allocateRect(size: PointF): Point2 {
        // Starts a new row when the glyph plus a 1 px gap would reach the right edge; with width
        // 256, cursorX 240 and size.x 20, 261 >= 256, so the glyph goes to x 0, one row height
        // plus 1 lower.
        if (cursorX + size.x + 1 >= baseTexture.width) {
            cursorX = 0
            cursorY += rowHeight + 1
            rowHeight = 0
        }
        // The bottom-edge check is skipped while the texture has glId -1.
        if (baseTexture.glId != -1 && cursorY + size.y + 1 >= baseTexture.height) {
            throw IllegalStateException("Font char subtexture reserved out of bounds")
        }
        val result = Point2(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.x.toInt() + 1
        // The row height is the tallest glyph placed in the current row.
        rowHeight = kotlin.math.max(size.y.toInt(), rowHeight)
        return result
    }

    fun setTexture(texture: UiAtlas?) {
        // Setting the same atlas again keeps the cursor and the caches as they are.
        if (this.atlas == texture) {
            return
        }
        this.atlas?.baseTexture?.changeSignal?.remove(this.reloadListener)
        this.atlas = texture
        if (texture != null) {
            textureBaseHeight = texture.reservedPadding
            this.cursorX = 0
            this.cursorY = textureBaseHeight
            this.rowHeight = 0
            for (fontCache in fontCaches.values) {
                fontCache.clear()
            }
            (texture.baseTexture).changeSignal.add(this.reloadListener)
        }
    }

    protected abstract fun createFontCache(fontManager: FontManager, style: ControlPlacement): FontCache
}
