package cloud

import app.landscape2.LandscapePart

/**
 * A part of the landscape's picture at [distance] that drifts: its sprite starts at ([startX],
 * [startY]) m, moves to the right at [speed] px/ms and comes back from the left edge once it
 * leaves the landscape.
 */
open class DriftingPart(name: String, distance: Float) : LandscapePart(name) {
    var startX = 0f
    var startY = 0f
    var speed = 0.1f
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    init {
        this.distance = distance
    }

    override fun onAttach() {
        val sprite = getContainer()
        sprite.x = startX * pixelsPerMeter
        sprite.y = startY * pixelsPerMeter
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val sprite = getContainer()
        sprite.x += speed * dt
        val width = getRequiredPart().landscapeWidth
        if (width > 0 && sprite.x > width) sprite.x = 0f
    }
}
