package garland

import app.landscape2.LandscapePart

/**
 * A garland of light bulbs: the bulb sprites in the part's container blink, odd and even bulbs in
 * turn, every [period] milliseconds.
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
        val phase = ((elapsed / period) % 2).toInt()
        getContainer().children.forEachIndexed { i, bulb ->
            bulb.alpha = if (i % 2 == phase) 1f else 0.3f
        }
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
