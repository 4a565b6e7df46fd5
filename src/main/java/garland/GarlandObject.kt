package garland

import app.landscape2.LandscapePart

/**
 * A garland of light bulbs: the bulb sprites in the part's container blink every [period]
 * milliseconds, one of [colorCount] groups of bulbs (odd and even by default) lit in turn, at
 * [brightness].
 */
class GarlandObject(path: String) : LandscapePart(path) {
    var period = 1000L
    private var elapsed = 0L
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    override fun onAttach() {
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        elapsed += dt
        val phase = ((elapsed / period) % colorCount).toInt()
        getContainer().children.forEachIndexed { i, bulb ->
            bulb.alpha = brightness * if (i % colorCount == phase) 1f else 0.3f
        }
    }

    var colorCount = 2
        private set

    /** How bright the lit bulbs are, 0..1. */
    var brightness = 1f

    fun setColorCount(value: Int) {
        colorCount = maxOf(1, value)
    }
}
