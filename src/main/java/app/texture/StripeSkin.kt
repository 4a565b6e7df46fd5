package app.texture

import geometry.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * A texture region cut into start cap, stretchable middle and end cap along [orientation]
 * ("horizontal" or "vertical"), as drawn by ThreeSliceSkin. Lengths are in texture pixels.
 */
class StripeSkin(val source: TextureRegion, val startLength: Float, val endLength: Float, val orientation: String = "horizontal") {
    private fun part(from: Float, length: Float): TextureRegion {
        val f = source.frame
        return if (orientation == "vertical") TextureRegion(source.texture, Rect2(f.x, f.y + from, f.width, length))
        else TextureRegion(source.texture, Rect2(f.x + from, f.y, length, f.height))
    }

    private val fullLength = if (orientation == "vertical") source.frame.height else source.frame.width
    val start = part(0f, startLength)
    val middle = part(startLength, fullLength - startLength - endLength)
    val end = part(fullLength - endLength, endLength)
}
