/*
 * Draws a StripeSkin as a start cap, a stretched middle and an end cap along a horizontal or
 * vertical axis. The constructor builds the three parts, places them at their unscaled offsets and
 * sets the starting size to the source frame times the caller scale; onContentInvalidated then
 * fits them to the current size. An orientation other than those two strings leaves the parts
 * without layout.
 */
package app.skin

import rs.lib.mp.pixi.SubTextureImage
import app.texture.StripeSkin

class ThreeSliceSkin(private val textures: StripeSkin, scale: Float = 1f) : LayoutBox() {
    /**
     * Texture scale factor times the caller scale; the caps use it along the slice axis.
     */
    private var partScale: Float = 1f
    private val startPart: SubTextureImage
    private val endPart: SubTextureImage
    private val middlePart: SubTextureImage
    private var middleLength = 0f

    init {
        this.partScale = textures.start.texture.scaleFactor * scale
        startPart = SubTextureImage(textures.start)
        endPart = SubTextureImage(textures.end)
        middlePart = SubTextureImage(textures.middle)
        addChild(startPart)
        addChild(endPart)
        addChild(middlePart)
        val startLength: Float = textures.startLength
        val endLength: Float = textures.endLength
        val source = textures.source.frame
        if (textures.orientation == "horizontal") { // horizontal
            // The middle length is the frame minus both caps, so the end cap starts right after
            // it.
            middleLength = source.width - startLength - endLength
            endPart.x = startLength + middleLength
            middlePart.x = startLength
        } else if (textures.orientation == "vertical") { // vertical
            middleLength = source.height - startLength - endLength
            endPart.y = startLength + middleLength
            middlePart.y = startLength
        }
        setSize(source.width * scale, source.height * scale)
    }

    override fun onContentInvalidated() {
        // Nothing is laid out while either dimension is zero or negative.
        if (width <= 0 || height <= 0) return
        val source = textures.source.frame
        when (textures.orientation) {
            "horizontal" -> { // horizontal
                val startLength = textures.startLength * partScale
                val endLength = textures.endLength * partScale
                // Caps keep their length along the slice axis and stretch across it. For example,
                // a frame height of 10 at partScale 2 drawn 30 high gives resizeY 1.5.
                val resizeY = height / (source.height * partScale)
                startPart.scaleX = partScale
                startPart.scaleY = partScale * resizeY
                middlePart.x = startLength
                // The middle fills what the caps leave: width 100 with scaled caps of 10 each
                // gives 80, and the end cap sits at 90.
                middlePart.width = width - startLength - endLength
                middlePart.height = height
                endPart.x = width - endLength
                endPart.scaleX = partScale
                endPart.scaleY = partScale * resizeY
            }
            "vertical" -> {
                val startLength = textures.startLength * partScale
                val endLength = textures.endLength * partScale
                // Vertical mirrors horizontal: the caps keep their scaled height and stretch
                // across the axis, so a frame 10 wide at partScale 1 drawn 20 wide gives resizeX
                // 2.
                val resizeX = width / (source.width * partScale)
                startPart.scaleX = partScale * resizeX
                startPart.scaleY = partScale
                middlePart.y = startLength
                middlePart.width = width
                middlePart.height = height - startLength - endLength
                endPart.y = height - endLength
                endPart.scaleX = partScale * resizeX
                endPart.scaleY = partScale
            }
        }
    }

}
