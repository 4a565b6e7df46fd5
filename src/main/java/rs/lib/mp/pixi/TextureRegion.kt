/*
 * A rectangle in pixels within a texture; the secondary constructor takes the texture's full width
 * and height.
 */
package rs.lib.mp.pixi

import geometry.Point2
import geometry.Rect2

class TextureRegion(
    val texture: MpTexture,
    val frame: Rect2
) {
    constructor(texture: MpTexture) : this(
        texture,
        Rect2().also {
            it.width = texture.width.toFloat()
            it.height = texture.height.toFloat()
        }
    )





    /**
     * Maps UV relative to the frame into UV of the whole texture. Example: texture 256 wide, frame
     * x 64, width 32, u 0.5 gives (64+16)/256 = 0.3125.
     */
    fun transformUv(uv: Point2): Point2 {
        val invTex = Point2(1.0f / texture.width, 1.0f / texture.height)
        val frameOrigin = Point2(frame.x, frame.y)
        val frameSize = Point2(frame.width, frame.height)
        val point = frameOrigin.plus(frameSize.times(uv))
        return point.times(invTex)
    }
}
