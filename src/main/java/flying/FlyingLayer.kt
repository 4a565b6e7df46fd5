package flying

import app.landscape2.LandscapePart

/**
 * Something flying over the landscape at [distance] (a UFO): its sprite starts at ([startX],
 * [startY]) m, drifts to the right at [speed] px/ms with [alpha], and comes back from the left
 * edge once it leaves the landscape.
 */
class FlyingLayer(distance: Float) : LandscapePart("flying") {
    var startX = 0f
    var startY = 0f
    var speed = 0.1f
    var alpha = 1f
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    init {
        this.distance = distance
    }

    override fun onAttach() {
        val sprite = getContainer()
        sprite.x = startX * pixelsPerMeter
        sprite.y = startY * pixelsPerMeter
        sprite.alpha = alpha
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
