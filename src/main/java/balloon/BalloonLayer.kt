package balloon

import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/**
 * Hot-air balloons over the landscape, their sprites hung at [anchorName]: each rises from its
 * base height, offset by [positioner]'s pick, and starts again once it is out of sight.
 */
class BalloonLayer(path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    /** Picks a balloon's start offset, px below the base height. */
    open class Positioner(protected val balloons: BalloonLayer?) {
        open fun nextOffset(): Float = 0f
    }

    var positioner: Positioner = Positioner(this)
    private var baseY = 0f
    private var positionOffset = 0f
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    fun setBaseY(value: Float) {
        baseY = value
    }

    fun setPositionOffset(value: Float) {
        positionOffset = value
    }

    override fun onAttach() {
        getContainer().children.forEach { restart(it) }
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun restart(balloon: DisplayObject) {
        balloon.y = baseY + positionOffset + positioner.nextOffset()
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val rise = RISE_METERS_PER_SECOND * pixelsPerMeter * dt / 1000f
        for (balloon in getContainer().children) {
            balloon.y -= rise
            if (balloon.y < 0f) restart(balloon)
        }
    }

    companion object {
        private const val RISE_METERS_PER_SECOND = 0.5f
    }
}
