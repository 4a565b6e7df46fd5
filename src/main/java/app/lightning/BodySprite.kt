/*
 * Wraps a sub-texture image in a container, so LighteningBox can scale and place the wrapper while
 * reading the image's own height.
 */
package app.lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage

class BodySprite(
    val body: SubTextureImage,
)  : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
