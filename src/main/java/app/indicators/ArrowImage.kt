package app.indicators

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage

/** An arrow picture turned by an angle about its centre; its box is the picture's size. */
class ArrowImage(private val image: SubTextureImage) : DisplayObjectContainer() {
    init {
        image.pivotX = image.width / 2
        image.pivotY = image.height / 2
        image.x = image.width / 2
        image.y = image.height / 2
        addChild(image)
    }

    fun getImage(): SubTextureImage = image

    /** Turns the arrow by [radians], clockwise. */
    fun setAngle(radians: Float) {
        image.rotation = radians
    }
}
