package garland

import app.landscape2.LandscapePart

/**
 * A garland of light bulbs: the bulb sprites in the part's container blink every [period]
 * milliseconds between [minBrightness] and [maxBrightness]. Mode 1 lights odd and even bulbs in
 * turn, mode 2 all bulbs together, mode 4 one bulb after another.
 */
class GarlandObject(path: String) : LandscapePart(path) {
    var period = 1000L
    var minBrightness = 0.3f
    var maxBrightness = 1f
    private var mode = 1
    private var elapsed = 0L
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    fun setMode(value: Int) {
        mode = value
    }

    /** The garland's style is its blinking mode. */
    fun setStyle(value: Int) = setMode(value)

    override fun onAttach() {
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        elapsed += dt
        val step = elapsed / period
        val bulbs = getContainer().children
        bulbs.forEachIndexed { i, bulb ->
            val lit = when (mode) {
                2 -> step % 2 == 0L
                4 -> i.toLong() == step % bulbs.size
                else -> (i + step) % 2 == 0L
            }
            bulb.alpha = if (lit) maxBrightness else minBrightness
        }
    }

    var colorCount = 2
        private set

    /** How bright the lit bulbs are, 0..1. */
    var brightness = 1f

    fun setColorCount(value: Int) {
        colorCount = maxOf(1, value)
    }

    /** The garland's place among its siblings in the landscape's tree, from the back. */
    var layer = 0

    /** How far the garland moves when the landscape is panned, against its distance (0.5: half as far). */
    var parallax = 1f
        set(value) {
            field = value
            parallaxDistance = distance / value
        }

    override fun onAttachFinished() {
        super.onAttachFinished()
        val dob = sprite ?: return
        dob.parent?.let {
            it.removeChild(dob)
            it.addChildAt(dob, layer.coerceAtMost(it.children.size))
        }
    }
}
