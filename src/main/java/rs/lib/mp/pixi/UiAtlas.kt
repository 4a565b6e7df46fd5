/*
 * Texture atlas whose reservedPadding is the reserved frame's width plus 2.
 */
package rs.lib.mp.pixi

import fb.AtlasData

class UiAtlas(texture: MpTexture, atlas: AtlasData, index: Int) :
    TextureAtlas(texture, atlas, index) {

    val reservedPadding = checkNotNull(getFrame("reserved")).width.toInt() + 2
}
