package animation

import id.LandscapeContext
import rs.lib.mp.pixi.RenderStage
import time.Timer

/**
 * The short animation a tapped clock plays (its art is not in the tree): [play] runs it for a
 * second while the animation is active; it stops when deactivated.
 */
class FingerAnimation(private val stage: RenderStage, private val context: LandscapeContext) {
    private var active = false
    private val timer = Timer(DURATION_MS, 1)

    var isPlaying = false
        private set

    init {
        timer.onTick.add { isPlaying = false }
    }

    fun setActive(value: Boolean) {
        active = value
        if (!value) stop()
    }

    fun play() {
        if (!active) return
        isPlaying = true
        timer.reset()
    }

    private fun stop() {
        isPlaying = false
        timer.stop()
    }

    fun dispose() = stop()

    private companion object {
        const val DURATION_MS = 1000L
    }
}
