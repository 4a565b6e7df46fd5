package sprite

import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion

/** A flag: its picture drawn at a given size, with its own opacity in the landscape. */
class FlagSprite(texture: MpTexture) : SubTextureImage(TextureRegion(texture)) {
    fun setSize(width: Int, height: Int) = setSize(width.toFloat(), height.toFloat())

    fun setFlagAlpha(value: Float) {
        alpha = value
    }
}
