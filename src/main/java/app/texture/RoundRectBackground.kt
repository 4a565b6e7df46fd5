package app.texture

import geometry.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * Nine regions of a texture region cut along a centre rect (in texture pixels, relative to the
 * region), as drawn by NineSliceSkin.
 */
class RoundRectBackground(val source: TextureRegion, val centerRect: Rect2) {
    private fun part(col: Int, row: Int): TextureRegion {
        val f = source.frame
        val c = centerRect
        val xs = floatArrayOf(0f, c.x, c.x + c.width, f.width)
        val ys = floatArrayOf(0f, c.y, c.y + c.height, f.height)
        return TextureRegion(source.texture, Rect2(f.x + xs[col], f.y + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row]))
    }

    val topLeft = part(0, 0)
    val topCenter = part(1, 0)
    val topRight = part(2, 0)
    val middleLeft = part(0, 1)
    val middleCenter = part(1, 1)
    val middleRight = part(2, 1)
    val bottomLeft = part(0, 2)
    val bottomCenter = part(1, 2)
    val bottomRight = part(2, 2)
}
