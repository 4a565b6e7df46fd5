/*
 * Shows a string as one sprite per glyph, drawn from the shared font atlas, with optional shadow
 * copies behind it. The setters for text, style, spacing, width limit and line cap only mark the
 * layout dirty. The work happens lazily in doFrameUpdate, or when width or height is read.
 * layoutText breaks the text into lines with findLineBreak, places pooled sprites, hides the
 * unused ones and applies alignment, then sets visualsDirty so that updateCharSprites syncs the
 * shadow sprites. While the label is on stage it listens to the font manager's reload signal and
 * lays out again after the atlas is rebuilt.
 */
package scene.actors

import logging.Log
import math.FloatCompare
import app.skin.TextShadow
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.SubTextureImage
import text.TextUtils
import kotlin.math.max

abstract class LabelText(val fontManager: FontManager, text: String, style: ControlPlacement) : DisplayObjectContainer(), Shape {

    companion object

    /**
     * A half-open range [start, end) into text for one line, filled in by findLineBreak.
     */
    class Span {
        var start = 0
        var end = 0
    }

    /**
     * Holds the glyph sprites; shadow sprites live in a separate container placed beneath it.
     */
    val childContainer: DisplayObjectContainer

    private var extraContainer: DisplayObjectContainer? = null

    /**
     * layoutDirty forces glyph positions to be recomputed, while visualsDirty only forces the
     * shadow sprites to be synced.
     */
    private var layoutDirty = false
    var visualsDirty = false

    /**
     * A shadow change needs no new layout, only a shadow sync.
     */
    var shadow: TextShadow? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            visualsDirty = true
        }

    /** An outline drawn around the text, or none. */
    var border: skin.LineStyle? = null
        set(shadow) {
            if (field == shadow) {
                return
            }
            field = shadow
            visualsDirty = true
        }

    /**
     * Added after every glyph's advance, including each line's last glyph.
     */
    var letterSpacing = 0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    var style: ControlPlacement = style
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    var text: String = text
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    /**
     * -1 and 0 both mean left, 2 means right, and any other value centers.
     */
    var align = -1
    /**
     * Applied only to sprites created after it is set; reused sprites keep their mode.
     */
    var mode = 1
    var colors = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * If -1 then no limit
     */
    var maxLines: Int = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * NaN means no width limit, so lines break only at newlines.
     */
    var maxWidth: Float = Float.NaN
        set(value) {
            if (FloatCompare.approxEquals(field, value)) {
                return
            }
            field = value
            invalidate()
        }

    /**
     * Reading runs any pending layout first; a value written here lasts only until the next
     * layout.
     */
    override var width: Float
            get() {
            if (layoutDirty) {
                layoutText()
                layoutDirty = false
            }
            return measuredWidth
        }
        set(width) {
            if (measuredWidth == width) {
                return
            }
            measuredWidth = width
        }
        
    override var height: Float
        get() {
            if (layoutDirty) {
                layoutText()
                layoutDirty = false
            }
            return measuredHeight
        }
        set(height) {
            if (measuredHeight == height) {
                return
            }
            measuredHeight = height
        }

    private var measuredWidth = 0f

    private var measuredHeight = 0f


    /**
     * Pooled by index: sprite n shows the nth laid-out glyph, and surplus sprites are hidden
     * rather than removed.
     */
    val charSprites = ArrayList<SubTextureImage>()
    private val extraSprites = ArrayList<SubTextureImage>()
    /**
     * Index of the first sprite of each line; when alignment is applied, one more entry is
     * appended as the end of the last line.
     */
    val lineStarts = ArrayList<Int>()
    val lineWidths = ArrayList<Float>()
    val lineBreak = Span()

    init {
        // Makes doFrameUpdate run so that pending layout and shadow work gets done.
        this.isFrameUpdateEnabled = true
        childContainer = DisplayObjectContainer()
        addChild(childContainer)
    }

    /**
     * Looked up on every access, so a style change switches to a different cache.
     */
    val fontCache: FontCache
        get() = fontManager.getFontCache(style)

    private val invalidateListener: (Any?) -> Unit = { invalidate() }

    private fun invalidate() {
        this.layoutDirty = true
    }

    /**
     * Skips leading spaces and newlines and returns false if nothing else is left. Otherwise it
     * fills lineBreak with the next line, measuring glyph advances against maxWidth.
     */
    private fun findLineBreak(start: Int, end: Int, fontCache: FontCache, lineBreak: Span): Boolean {
        var start = start
        var i = start
        while (i < end) {
            val sign = text[i]
            if (sign != ' ' && sign != '\n') {
                start = i
                break
            }
            i++
        }
        start = i

        if (start >= end) {
            // End reached.
            return false
        }
        var w = 0f
        val wLimit = maxWidth

        i = start
        while (i < end) {
            var sign = text[i]
            // At a newline it scans back past CR, spaces and newlines; for "ab \ncd" it stops at
            // 'b', so the line is [0, 2) and the trailing space is left out.
            if (sign == '\n' && start <= i) {
                var k = i
                while (true) {
                    sign = text[k]
                    if (sign != '\r' && sign != ' ' && sign != '\n') {
                        lineBreak.start = start
                        lineBreak.end = k + 1
                        return true
                    }
                    if (k == start) {
                        break
                    }
                    k--
                }
            }
            val item = fontCache.getGlyph(sign)
            w += item.depth
            // With glyphs of advance 10 and maxWidth 35, the text "ab cd" passes the limit at 'c'
            // (w 40).
            if (!java.lang.Float.isNaN(wLimit) && w > wLimit) {
                // limit of width reached
                // let's cut the line at the last break opportunity
                if (TextUtils.isBreakOpportunity(sign)) {
                    lineBreak.start = start
                    lineBreak.end = i
                    if (start == i) {
                        // this happens when the first sign does not fit in. Let's put some text anyway
                        lineBreak.end = i + 1
                    }
                    return true
                } else {
                    // When TextUtils rejects the current sign, the line ends just before the last
                    // space, hyphen, slash or period after the first glyph; for "ab cd" that gives
                    // [0, 2). If none is found, the line keeps growing past the limit.
                    var k = i - 1
                    val stop = start + 1
                    while (k >= stop) {
                        if (' ' == text[k] || '-' == text[k] || '/' == text[k] || '.' == text[k]) {
                            // we can end the line here
                            lineBreak.start = start
                            lineBreak.end = k
                            return true
                        }
                        k--
                    }
                }
            }
            i++
        }
        // No newline and no cut: the rest of the text forms the line.
        lineBreak.start = start
        lineBreak.end = end
        return true
    }

    open fun layoutText() {
        val textLength = text.length

        lineStarts.clear()
        lineWidths.clear()
        val spriteCount = charSprites.size
        val fontCache = fontCache
        val lineHeight = fontCache.lineHeight.toFloat()
        var i = 0
        var textWidth = 0f
        var posY = 0f
        var spriteIndex = 0
        // Each pass lays out one line, starting from i.
        while (findLineBreak(i, textLength, fontCache, lineBreak)) {
            lineStarts.add(spriteIndex)
            val lineStart = lineBreak.start
            val lineEnd = lineBreak.end
            var maxX = 0f
            var posX = 0f
            var j = lineStart
            while (j < lineEnd) {
                val sign = text[j]
                val item = fontCache.getGlyph(sign)

                // New sprites get their texture through the constructor; reused ones are
                // retargeted below.
                val isNew = spriteIndex >= spriteCount
                if (isNew) {
                    // we need a new one
                    val newSprite = SubTextureImage(item.displayObject, true)
                    newSprite.setMode(mode)
                    charSprites.add(newSprite)
                    childContainer.addChild(newSprite)
                }
                val charSprite = charSprites[spriteIndex]

                if (!isNew) {
                    val displayObject = checkNotNull(item.displayObject)
                    charSprite.setSubTexture(displayObject)
                }

                charSprite.x = posX + item.positionX
                // Subtracting the negative ascent puts the baseline below the line top; with
                // ascent -30 the first baseline sits at y 30.
                charSprite.y = -(fontCache.ascent.toFloat()) + posY + item.positionY
                charSprite.isVisible = true
                posX += item.depth + this.letterSpacing
                // Measured at the right edge of the last glyph, so trailing letterSpacing does not
                // widen the line.
                maxX = charSprite.x + charSprite.width
                spriteIndex++
                j++
            }
            posY += lineHeight
            try {
                lineWidths.add(maxX)
            } catch (e: Exception) {
                Log.putFloat("posY", posY)
                Log.putString("textToMeasure", text)

                Log.error(IllegalStateException("TextField.OutOfMemoryError"))
            }

            // Layout stops after 1000 lines and logs an error.
            if (lineWidths.size > 1000) {
                Log.putFloat("posY", posY)
                Log.putString("textToMeasure", text)

                Log.error(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            textWidth = max(maxX, textWidth)
            // The next line starts at the break, skipping one space; for "ab cd" it resumes at 3.
            i = lineBreak.end
            if (i < text.length && text[i] == ' ') {
                i++
            }

            // A cap of 2 stops after two lines; any text left over gets no sprites.
            if (maxLines != -1 && lineStarts.size >= maxLines) {
                break
            }
        }

        // Sprites beyond the laid-out glyphs are hidden, so that visible sprites always form a
        // leading run.
        if (spriteCount > spriteIndex) {
            var i = spriteIndex
            while (i < spriteCount) {
                val charSprite = charSprites[i]
                charSprite.isVisible = false
                i++
            }
        }

        // Shadow sprites must follow the new glyph positions.
        visualsDirty = true

        var align = align
        if (align == -1) {
            align = 0
        }
        if (align != 0) {
            lineStarts.add(spriteIndex)
            val lineCount = lineStarts.size - 1
            for (i in 0 until lineCount) {
                val start = lineStarts[i]
                val end = lineStarts[i + 1]
                val lineWidth = lineWidths[i]
                var dx = 0f
                // Right alignment shifts every line so that it ends at x 0. Centering is relative
                // to the widest line: with textWidth 100 and a line of width 60, dx is 20.
                if (align == 2) {
                    // right
                    dx += -lineWidth
                } else {
                    // center
                    dx += textWidth / 2f - lineWidth / 2f
                }

                var j = start
                while (j < end) {
                    val charSprite = charSprites[j]
                    charSprite.x = charSprite.x + dx
                    j++
                }
            }
        }

        // The measured height is the line count times the line height.
        if (this.measuredWidth != textWidth || this.measuredHeight != posY) {
            this.measuredWidth = textWidth
            this.measuredHeight = posY
        }
    }

    /**
     * Keeps one shadow sprite per visible glyph, with the same texture, scale and position plus
     * the shadow's offset, tinted by the shadow's color and alpha. The count stops at the first
     * hidden glyph sprite, which relies on layoutText hiding only a trailing run.
     */
    private fun updateCharSprites() {
        val shadow = shadow
        // hide all shadow sprites
        if (shadow == null) {
            var i = 0
            val count = extraSprites.size
            while (i < count) {
                val extraSprite = extraSprites[i]
                extraSprite.isVisible = false
                i++
            }
            return
        }

        var i = 0
        val spriteCount = charSprites.size
        while (i < spriteCount) {
            val charsSprite = charSprites[i]
            if (!charsSprite.isVisible) {
                break
            }
            i++
        }

        val count = i
        val extraCount = extraSprites.size
        i = 0
        while (i < count) {
            val charsSprite = charSprites[i]
            val displayObject = charsSprite.requireSubTexture()
            val isNew = i >= extraCount
            if (isNew) {
                val shadowSprite = SubTextureImage(displayObject)
                extraSprites.add(shadowSprite)
                var container = extraContainer
                if (container == null) {
                    container = DisplayObjectContainer()
                    // Index 0 places the shadow container below childContainer, so shadows draw
                    // behind the glyphs.
                    addChildAt(container, 0)
                    extraContainer = container
                }
                container!!.addChild(shadowSprite)
            }

            val extraSprite = extraSprites[i]
            if (!isNew) {
                extraSprite.setSubTexture(displayObject)
            }

            extraSprite.x = charsSprite.x + shadow.offsetX
            extraSprite.y = charsSprite.y + shadow.offsetY

            extraSprite.scaleX = charsSprite.scaleX
            extraSprite.scaleY = charsSprite.scaleY

            extraSprite.color = shadow.color
            extraSprite.alpha = shadow.alpha
            extraSprite.isVisible = true
            i++
        }
        // Shadow sprites left over from a longer earlier text are hidden.
        if (extraCount > count) {
            // hide extra sprites
            i = count
            while (i < extraCount) {
                val extraSprite = extraSprites[i]
                extraSprite.isVisible = false
                i++
            }
        }
    }

        override fun setSize(width: Float, height: Float) {
            super<Shape>.setSize(width, height)
        }

    /**
     * Layout runs first because layoutText sets visualsDirty, and the shadows need the new
     * positions.
     */
    override fun doFrameUpdate() {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        if (visualsDirty) {
            updateCharSprites()
            visualsDirty = false
        }
    }

    /**
     * The reload listener is attached only while on stage and removed in doStageRemoved.
     */
    override fun doStageAdded() {
        fontManager.reloadSignal.add(invalidateListener)
    }

    override fun doStageRemoved() {
        fontManager.reloadSignal.remove(invalidateListener)
    }

    @JvmName("setTextValue")
    fun setText(value: String) {
        text = value
    }

    /**
     * Does not mark the layout dirty, so the new alignment shows only at the next layout.
     */
    fun setAlignment(value: Int) {
        align = value
    }

    @JvmName("styleValue")
    fun getStyle(): ControlPlacement = style
}
