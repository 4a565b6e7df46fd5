package sheet

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture

/**
 * A moving water sheet drawn with [texture]: its wave phase advances by [frameRate] per ms and it
 * swells by [amplitude]; the other fields place the sheet (px) and set its flow.
 */
class SheetActor(val texture: MpTexture?) : DisplayObjectContainer() {
    var duration = 0L
    var speed = 0f
    var velocity = 0f
    var height = 0f
    var depth = 0f
    var spread = 0f
    var offset = 0f
    var frameRate = 0f
    var amplitude = 0f
    var phase = 0f
        private set

    @JvmName("setScaleValue")

    fun setScale(value: Float) {
        scale = value
    }

    fun tick(dt: Long) {
        phase = (phase + frameRate * dt) % 1f
    }

    /** A copy of this sheet's settings, for its reflection. */
    fun copy(): SheetActor = SheetActor(texture).also {
        it.duration = duration; it.speed = speed; it.velocity = velocity; it.height = height
        it.depth = depth; it.spread = spread; it.offset = offset; it.frameRate = frameRate; it.amplitude = amplitude
        it.scale = scale; it.x = x
    }
}
