package app.skin

import rs.lib.mp.pixi.SkinContainer
import rs.lib.mp.pixi.SubTextureImage
import texture.ThreeSliceTextures

class ThreeSliceSkin(private val textures: ThreeSliceTextures, scale: Float = 1f) : SkinContainer() {
    private var scale: Float = 1f
    private val startPart: SubTextureImage
    private val endPart: SubTextureImage
    private val middlePart: SubTextureImage
    private var middleLength = 0f

    init {
        // The effective scale folds in the texture resolution. For example, resolution 2 with
        // scale 1.5 gives 3.
        this.scale = textures.start.texture.resolution * scale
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
            // The middle length is the frame length minus both caps. For example, a width of 100
            // with caps of 20 and 30 gives 50.
            middleLength = source.width - startLength - endLength
            endPart.x = startLength + middleLength
            middlePart.x = startLength
        } else if (textures.orientation == "vertical") { // vertical
            middleLength = source.height - startLength - endLength
            endPart.y = startLength + middleLength
            middlePart.y = startLength
        }
        // The initial size is the frame times the caller's scale only, not times the
        // resolution-adjusted scale.
        setSize(source.width * scale, source.height * scale)
    }

    override fun doLayout() {
        // Non-positive sizes skip layout, so parts keep their previous placement.
        if (width <= 0 || height <= 0) return
        val source = textures.source.frame
        when (textures.orientation) {
            "horizontal" -> { // horizontal
                val startLength = textures.startLength * scale
                val endLength = textures.endLength * scale
                // Caps keep their length along the slice axis and stretch across it. For example,
                // a frame height of 10 at scale 2 drawn 30 high gives resizeY 1.5.
                val resizeY = height / (source.height * scale)
                startPart.scaleX = scale
                startPart.scaleY = scale * resizeY
                middlePart.x = startLength
                // The middle takes whatever the caps leave. It can go negative when the width is
                // smaller than both caps together.
                middlePart.width = width - startLength - endLength
                middlePart.height = height
                endPart.x = width - endLength
                endPart.scaleX = scale
                endPart.scaleY = scale * resizeY
            }
            "vertical" -> {
                val startLength = textures.startLength * scale
                val endLength = textures.endLength * scale
                val resizeX = width / (source.width * scale)
                startPart.scaleX = scale * resizeX
                startPart.scaleY = scale
                middlePart.width = width
                middlePart.height = height - startLength - endLength
                // The end cap is pinned to the far edge using its scaled length.
                endPart.y = height - endLength
                endPart.scaleX = scale * resizeX
                endPart.scaleY = scale
            }
        }
    }

}
