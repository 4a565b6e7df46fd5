package floating

import app.landscape2.LandscapePart
import random.RandomSource
import util.Bounds

/**
 * Something floating across the landscape (a glider, a kite): its sprite drifts across [xBounds]
 * at [speed] px/ms, at a height picked in [yBounds] for each crossing; [range] is its distance.
 */
class FloatingItem : LandscapePart("floating") {
    var range = 0f
        set(value) {
            field = value
            distance = value
        }
    var speed = 0.1f
    var xBounds = Bounds(0f, 0f)
    var yBounds = Bounds(0f, 0f)
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    override fun onAttach() {
        startCrossing()
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun startCrossing() {
        val sprite = getContainer()
        sprite.x = xBounds.min * pixelsPerMeter
        sprite.y = (yBounds.min + RandomSource.nextFloat() * yBounds.length) * pixelsPerMeter
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val sprite = getContainer()
        sprite.x += speed * dt
        if (sprite.x > xBounds.max * pixelsPerMeter) startCrossing()
    }
}
