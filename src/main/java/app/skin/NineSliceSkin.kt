/*
 * Draws a RoundRectBackground as a nine-part skin that stretches to the box size. The constructor
 * makes one SubTextureImage per part, folds the caller scale and the texture scale factor into
 * partScale, and scales the source frame and the centre rectangle by it. onContentInvalidated then
 * keeps the corners at partScale and stretches the edges and the centre to fill the width and
 * height. setPartOverride can swap any corner for a piece of the centre texture, which layout then
 * places where the corner would be.
 */
package app.skin

import geometry.Rect2
import app.texture.RoundRectBackground
import rs.lib.mp.pixi.SubTextureImage
import kotlin.math.max

class NineSliceSkin(textures: RoundRectBackground, scale: Float = 1f) : LayoutBox() {
    /**
     * Caller scale times the texture's scale factor; every part except middleCenter is drawn at
     * this scale.
     */
    private var partScale: Float = 1f
    /**
     * Holds the replacement image for each corner, or null once it has been removed; layout uses a
     * non-null entry instead of the corner.
     */
    private val partOverrides: MutableMap<Part, SubTextureImage?> = LinkedHashMap()
    private var topLeft: SubTextureImage
    private val topCenter: SubTextureImage
    private var topRight: SubTextureImage
    private val middleLeft: SubTextureImage
    private val middleCenter: SubTextureImage
    private val middleRight: SubTextureImage
    private var bottomLeft: SubTextureImage
    private val bottomCenter: SubTextureImage
    private var bottomRight: SubTextureImage
    private val scaledWidth: Float
    private val scaledHeight: Float
    /**
     * Texture centre rectangle in scaled units; its x and y, and what is left against scaledWidth
     * and scaledHeight, are the border sizes.
     */
    private val sliceRect: Rect2

    /**
     * Only corners can be overridden or hidden.
     */
    enum class Part {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }


    init {
        this.partScale = scale * textures.topLeft.texture.scaleFactor
        topLeft = SubTextureImage(textures.topLeft)
        topCenter = SubTextureImage(textures.topCenter)
        topRight = SubTextureImage(textures.topRight)
        middleLeft = SubTextureImage(textures.middleLeft)
        middleCenter = SubTextureImage(textures.middleCenter)
        middleCenter.name = "middleCenter"
        middleRight = SubTextureImage(textures.middleRight)
        bottomLeft = SubTextureImage(textures.bottomLeft)
        bottomCenter = SubTextureImage(textures.bottomCenter)
        bottomRight = SubTextureImage(textures.bottomRight)
        val source = textures.source.frame
        scaledWidth = source.width * this.partScale
        scaledHeight = source.height * this.partScale

        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)
        val frame = textures.centerRect
        sliceRect = Rect2(frame.x * this.partScale, frame.y * this.partScale, frame.width * this.partScale, frame.height * this.partScale)
    }

    /**
     * Visibility is synced before the duplicate check, so a repeated call still hides or shows the
     * corner. Enabling builds an override from the centre texture at the corner's frame size;
     * disabling removes it. Layout is rerun directly, and does nothing while the box has no
     * positive size.
     */
    fun setPartOverride(p: Part, value: Boolean) {
        val node = getPart(p)
        val frame = checkNotNull(node.subTextureOrNull).frame
        setPartVisible(p, !value)

        if ((partOverrides[p] != null) == value) {
            return
        }
        if (value) {
            val override = SubTextureImage(this.middleCenter.subTextureOrNull)
            partOverrides[p] = override
            override.setSize(frame.width, frame.height)
            addChild(override)
        } else {
            val override = checkNotNull(partOverrides[p])
            removeChild(override)
            partOverrides[p] = null
        }

        onContentInvalidated()
    }

    override fun onContentInvalidated() {
        if (width <= 0 || height <= 0) return
        val sliceRect = sliceRect
        // Stretched widths are divided by the resolution, because parts are later scaled by partScale,
        // which already includes it.
        val textureScale = topLeft.subTextureOrNull!!.texture.scaleFactor
        // Centre size is the box minus the scaled borders: a 30-wide frame with a 10-wide centre
        // leaves 20 for borders, so a 100-wide box gets an 80-wide centre.
        val layoutMiddleWidth = width - (scaledWidth - sliceRect.width)
        val layoutMiddleHeight = height - (scaledHeight - sliceRect.height)
        val innerWidth = sliceRect.height
        // Right and bottom borders are whatever lies past the centre rectangle, clamped at zero.
        val rightSliceWidth = max(0f, scaledWidth - (sliceRect.x + sliceRect.width))
        val bottomSliceHeight = max(0f, scaledHeight - (sliceRect.y + sliceRect.height))

        // Corners use the override when one is set, so that replacement gets the corner's position
        // and partScale.
        var part = partOverrides[Part.TOP_LEFT] ?: topLeft
        part.scaleX = partScale * 1f
        part.scaleY = partScale * 1f

        // Statement order matters: each part's x comes from the part before it, after that part's
        // width has been set, working left to right.
        topCenter.x = part.x + part.width
        // Edge length leaves out both side borders: with width 100, a left border of 10 and a
        // right border of 10, the stretched width is 80 divided by textureScale.
        topCenter.width = max(0f, (width - (sliceRect.x + rightSliceWidth)) / textureScale)
        topCenter.scaleX = partScale * 1f
        topCenter.scaleY = partScale * 1f

        part = partOverrides[Part.TOP_RIGHT] ?: topRight
        part.x = topCenter.x + topCenter.width
        part.scaleX = partScale * 1f
        part.scaleY = partScale * 1f

        middleLeft.y = sliceRect.y
        middleLeft.height = (height - (sliceRect.y + bottomSliceHeight)) / textureScale
        middleLeft.scaleX = partScale * 1f
        middleLeft.scaleY = partScale * 1f

        // middleCenter is sized in box units through setSize rather than scaled.
        middleCenter.x = middleLeft.x + middleLeft.width
        middleCenter.y = sliceRect.y
        middleCenter.setSize(layoutMiddleWidth, layoutMiddleHeight)

        middleRight.x = middleCenter.x + middleCenter.width
        middleRight.y = sliceRect.y
        middleRight.height = (height - (sliceRect.y + bottomSliceHeight)) / textureScale
        middleRight.scaleX = partScale * 1f
        middleRight.scaleY = partScale * 1f

        val bottomScale = 1f
        // The bottom row sits the bottom border's height above the box bottom: with scaledHeight
        // 30 and a centre running from y 10 to 20, bottomY is height minus 10.
        val bottomY = height - (scaledHeight - (sliceRect.y + sliceRect.height))

        part = partOverrides[Part.BOTTOM_LEFT] ?: bottomLeft
        part.x = 0f
        part.y = bottomY
        part.scaleX = partScale * bottomScale
        part.scaleY = partScale * bottomScale

        bottomCenter.y = bottomY
        bottomCenter.x = sliceRect.x
        bottomCenter.width = max(0f, (width - (sliceRect.x + rightSliceWidth)) / textureScale)
        bottomCenter.scaleX = partScale * bottomScale
        bottomCenter.scaleY = partScale * bottomScale

        part = partOverrides[Part.BOTTOM_RIGHT] ?: bottomRight
        part.x = bottomCenter.x + bottomCenter.width
        part.y = bottomY
        part.scaleX = partScale * bottomScale
        part.scaleY = partScale * bottomScale
    }

    private fun getPart(part: Part): SubTextureImage {

        return when (part) {
            Part.TOP_LEFT -> topLeft
            Part.TOP_RIGHT -> topRight
            Part.BOTTOM_LEFT -> bottomLeft
            Part.BOTTOM_RIGHT -> bottomRight
        }
    }

    /**
     * Current visibility is read as having a parent, and showing re-adds the corner as a child of
     * this skin.
     */
    fun setPartVisible(p: Part, value: Boolean) {
        val node = getPart(p)
        if ((node.parent != null) == value) {
            return
        }
        if (value) {
            addChild(node)
        } else {
            removeChild(node)
        }
    }
}
