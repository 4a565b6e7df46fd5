package app.badge

import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureAtlas
import time.Timer
import kotlin.math.sin

/**
 * The egg hunt badge's counter animation: an egg image that wobbles while [animating] is true, to
 * draw the eye to the badge after a quiet while.
 */
class EggCounter(atlas: TextureAtlas) {
    val image = SubTextureImage(atlas.getRequiredTextureRegion("egg"))
    private val timer = Timer(16)
    private var phase = 0f

    var animating = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                phase = 0f
                timer.start()
            } else {
                timer.stop()
                image.rotation = 0f
            }
        }

    init {
        timer.onTick.add { _: Any? -> tick() }
    }

    private fun tick() {
        // about two wobbles a second, up to 0.2 radians either way
        phase += 0.2f
        image.rotation = 0.2f * sin(phase)
    }
}
