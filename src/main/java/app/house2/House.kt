/*
 * A landscape part holding one Lantern that caches the wind model's speed, clamped to [-8, 8] and
 * passed through MathUtil.round. The change listener added on attach refreshes that value and then
 * the stick of every Lantern child, so lanterns read the new wind; detach removes the same
 * listener instance.
 */
package app.house2

import app.landscape2.LandscapePart
import oriental.OrientalLandscape
import physics.MathUtil
import rs.core.event.EventListener

class House : LandscapePart("house_mc") {
    var wind = 0f
        private set
    private val listener: EventListener<Any?>

    init {
        this.addChild2(Lantern("lantern1_mc"))
        this.listener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateWind()
                for (i in 0 until children.size) {
                    val child = children[i]
                    if (child is Lantern) {
                        child.refreshStick()
                    }
                }
            }
        }
    }

    private fun computeWind(): Float {
        var value = (landscape as OrientalLandscape).windModel.speed
        // A speed of -12 clamps to -8, while values already within range pass through unchanged.
        if (Math.abs(value) > 8f) {
            value = if (value > 0) 8f else -8f
        }
        return MathUtil.round(value, 3f)
    }

    private fun updateWind() {
        this.wind = computeWind()
    }

    override fun onAttach() {
        updateWind()
        (landscape as OrientalLandscape).windModel.onChange.add(listener)
    }

    override fun onDetach() {
        (landscape as OrientalLandscape).windModel.onChange.remove(listener)
    }

    override fun onStartShallow() {
    }

    companion object

}
