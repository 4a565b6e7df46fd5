/*
 * Draws one character with Android's TextPaint into its own ARGB bitmap, reserves space for it in
 * the manager's atlas and queues the copy into the atlas texture as a frame-start task.
 * renderGlyph measures the advance and ink bounds, sizes and pads the bitmap, and draws the glyph.
 * createTextureRegion then allocates atlas space and returns a region inset by padding on each
 * side. The queued upload recycles the bitmap afterwards, so a glyph's pixels reach the atlas only
 * after its region already exists.
 */
package scene.actors

import font.AndroidCharItem
import font.AndroidFontManager
import strings.StringUtils
import gl.Gl
import debug.DebugFlags
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import geometry.Rect2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.ceil
import kotlin.math.roundToInt

class GlyphRenderer(private val fontManager: FontManager, private val style: ControlPlacement) {

    /**
     * While this is false, a GL error read after a debug-mode upload throws.
     */
    private var ignoreGlErrors = false
    val textPaint = TextPaint()
    val fillPaint = Paint()
    val canvas = Canvas()
    private val bounds = Rect()
    /**
     * One-element buffers shared by every renderGlyph call, so calls must not overlap.
     */
    private val charBuffer: CharArray = CharArray(1)
    private val widthBuffer: FloatArray = FloatArray(1)
    /**
     * Pixels trimmed from each side of a glyph bitmap when its texture region is built.
     */
    private val padding = 1

    init {
        // Text is drawn in white at the style's font size in pixels, using the style's font name
        // at normal weight.
        textPaint.setTypeface(Typeface.create(style.fontName, Typeface.NORMAL))
        textPaint.setAntiAlias(true)
        textPaint.color = Color.WHITE
        textPaint.textSize = style.fontSize.toFloat()
        fillPaint.color = Color.TRANSPARENT
        fillPaint.style = Paint.Style.FILL
    }

    val ascent: Int
        get() = textPaint.fontMetricsInt.ascent

    val descent: Int
        get() = textPaint.fontMetricsInt.descent

    fun renderGlyph(c: Char): CharItem {
        charBuffer[0] = c

        // Widths give the advance; the bounds give the ink box relative to a baseline origin, so
        // bounds.top is usually negative.
        textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        val letterX = bounds.left
        val letterY = bounds.top
        val letterW = bounds.width()
        val letterH = bounds.height()
        // A zero advance is raised to 1, so a blank glyph still gets a 1x1 bitmap and still moves
        // the pen.
        var advance = widthBuffer[0]
        if (advance == 0f) {
            advance = 1f
        }
        // A blank character (whitespace or without pixels) gets an empty bitmap of its advance size.
        var isBlankChar = Character.isWhitespace(c)

        // check if by geometry the character is blank
        isBlankChar = isBlankChar || (letterW == 0 || letterH == 0)

        // space left around the glyph inside its bitmap
        val basicPadding = (fontManager.renderer.stage.touchSystem.scale + 2).toInt()

        // With touch scale 1.5, basicPadding is 3; an ink box of 10x14 then gives a 16x20 bitmap,
        // while a blank glyph with advance 5.3 gives a 6x6 one.
        val textureWidth: Int
        val textureHeight: Int
        if (isBlankChar) {
            textureWidth = ceil(advance).roundToInt()
            textureHeight = ceil(advance).roundToInt()
        } else {
            textureWidth = letterW + basicPadding * 2
            textureHeight = letterH + basicPadding * 2
        }

        if (!isBlankChar && (letterW <= 0 || letterH <= 0)) {
            throw RuntimeException(
                "letterW=" + letterW + ", letterH=" + letterH + ", text=" + String(charBuffer) +
                         " bitmap width and height must be > 0"
            )
        }
        // depth holds the advance, which LabelText adds to the pen position after each glyph.
        val charItem = AndroidCharItem(Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888))
        charItem.depth = advance
        if (!isBlankChar) {
            // Offsets also add the 1 px that createTextureRegion trims from each side.
            charItem.positionX = (letterX - basicPadding + padding).toFloat()
            // With letterY -12 and basicPadding 3, positionY is -14; the ink sits 2 px into the
            // trimmed region, so it lands at -12 from the baseline, where the font placed it.
            charItem.positionY = (letterY - basicPadding + padding).toFloat()
        }

        canvas.setBitmap(charItem.bitmap)
        canvas.drawRect(0f, 0f, textureWidth.toFloat(), textureHeight.toFloat(), fillPaint)
        if (!isBlankChar) {
            // The origin is shifted so that the ink box's top-left corner falls at (basicPadding,
            // basicPadding) inside the bitmap.
            canvas.drawText(
                charBuffer, 0, 1, (basicPadding - letterX).toFloat(), (basicPadding - letterY).toFloat(),
                textPaint
            )
        }
        charItem.name = StringUtils.charsToString(charBuffer)
        // The region is built at once, so the glyph's atlas space is reserved now, although its
        // pixels arrive only when the queued upload runs.
        charItem.displayObject = createTextureRegion(charItem)
        return charItem
    }

    /**
     * Needs the item's bitmap to still exist, so calling this again after an upload has recycled
     * it throws.
     */
    fun createTextureRegion(charItem: CharItem): TextureRegion {
        val charItem = charItem as AndroidCharItem
        val bitmap = checkNotNull(charItem.bitmap)
        val size = PointF(bitmap.width.toFloat(), bitmap.height.toFloat())
        // The whole bitmap is reserved; a 16x20 bitmap placed at (40, 10) yields a region at (41,
        // 11) of size 14x18.
        val position = fontManager.allocateRect(size)
        val texture = fontManager.baseTexture
        uploadBitmap(texture, position.values[0].toInt(), position.values[1].toInt(), charItem)
        texture.markMipmapsDirty()

        val subTextureRegion =
            Rect2(
                position.values[0] + padding,
                position.values[1] + padding,
                bitmap.width.toFloat() - padding * 2,
                bitmap.height.toFloat() - padding * 2
            )
        return TextureRegion(fontManager.baseTexture, subTextureRegion)
    }

    /**
     * Checks up front that the texture is registered with the texture manager, then defers the
     * copy into a frame-start task. That task skips without error, and keeps the bitmap, when the
     * texture is disposed, has no GL id or the bitmap is already gone.
     */
    private fun uploadBitmap(texture: MpTexture, x: Int, y: Int, charItem: AndroidCharItem) {
        val rs = (fontManager as AndroidFontManager).renderer
        check(rs.getTextureManager().textures.contains(texture)) {
            "TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}"
        }
        rs.postFrameStartTask {
            if (DebugFlags.isDebug) {
                Gl.trace("before texSubImage2D()")
            }
            if (texture.isDisposed) {
                return@postFrameStartTask
            }
            if (!texture.hasGlId()) {
                return@postFrameStartTask
            }
            if (texture.glId == -1) {
                throw IllegalStateException("Attempt to draw to a texture not existing in Open GL, char=\"" + charItem.name + "\"")
            }
            val bitmap = charItem.bitmap
                ?: return@postFrameStartTask
            // texSubImage2D writes into the currently bound texture, so the atlas must be bound
            // first.
            texture.bind(0)
            GLUtils.texSubImage2D(
                GLES20.GL_TEXTURE_2D, 0,
                x, y,
                bitmap, GLES20.GL_RGBA, Gl.defaultType()
            )
            if (DebugFlags.isDebug) {
                Gl.trace(
                    "glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height
                )
                // GL errors are read only in debug mode.
                val error = GLES20.glGetError()
                if (error != 0 && !ignoreGlErrors) {
                    throw IllegalStateException("glTexSubImage2D, GLES20 error=$error")
                }
            }
            // The bitmap is freed only after a successful copy, and the item's reference is
            // cleared with it.
            bitmap.recycle()
            charItem.bitmap = null
        }
    }
}
