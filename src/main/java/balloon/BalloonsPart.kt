package balloon

import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/**
 * Hot-air balloons over the landscape: every balloon sprite in the part's container rises slowly
 * and starts again from its first height once it is [maxAltitude] pixels above it.
 */
class BalloonsPart(path: String) : LandscapePart(path) {
    private var maxAltitude = 0f
    private val startY = HashMap<DisplayObject, Float>()
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }

    override fun onAttach() {
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
        startY.clear()
    }

    private fun tick(dt: Long) {
        val rise = RISE_METERS_PER_SECOND * getPixelsPerMeter() * dt / 1000f
        for (balloon in getContainer().children) {
            val y0 = startY.getOrPut(balloon) { balloon.y }
            balloon.y -= rise
            if (y0 - balloon.y > maxAltitude) balloon.y = y0
        }
    }

    companion object {
        private const val RISE_METERS_PER_SECOND = 0.5f
    }
}
