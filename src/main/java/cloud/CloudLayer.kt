package cloud

import app.landscape2.LandscapePart
import util.Bounds

/**
 * Low clouds over the landscape: each cloud picture of the part is sized to [sizeBounds] (width,
 * height, px), tinted [color] with [alpha], and drifts to the right across [moveBounds] (px),
 * taking [speed] seconds for the crossing, then starts again from the left.
 */
class CloudLayer : LandscapePart("clouds") {
    var sizeBounds = Bounds(100f, 100f)
    var moveBounds = Bounds(0f, 1000f)
    var speed = 100f
    var alpha = 1f
    var color = 0xffffff
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    override fun onAttach() {
        for (cloud in getContainer().children) {
            val w = rs.lib.mp.pixi.DisplayUtil.getWidthOf(cloud)
            val h = rs.lib.mp.pixi.DisplayUtil.getHeightOf(cloud)
            if (w > 0 && h > 0) {
                cloud.scaleX = sizeBounds.min / w
                cloud.scaleY = sizeBounds.max / h
            }
            cloud.alpha = alpha
            cloud.color = color
            cloud.x = moveBounds.random()
        }
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        if (!isPlaying() || speed <= 0f) return
        val step = moveBounds.length * dt / (speed * 1000f)
        for (cloud in getContainer().children) {
            cloud.x += step
            if (cloud.x > moveBounds.max) cloud.x = moveBounds.min
        }
    }
}
