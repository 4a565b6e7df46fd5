/*
 * doStart turns the creature toward the target, and each tick checks whether it has reached or
 * passed it.
 */
package creature

import script.Script

/** Walks a creature to a target x, facing it, and finishes there. */
open class CreatureWalkScript(val creature: Creature) : Script() {
    private var targetX = Float.NaN

    fun setTargetX(value: Float) {
        targetX = value
    }

    protected open fun doStart() {
        if (targetX.isNaN()) return
        creature.direction = if (targetX >= creature.worldX) 2 else 1
    }

    override fun onStart() {
        doStart()
        if (targetX.isNaN()) finish()
    }

    override fun doTick(delta: Long) {
        val dx = targetX - creature.worldX
        // Finishes once dx is zero or points against directionSign, snapping to targetX; for
        // example, target 100 at x 103 with a positive sign gives dx -3, so it ends at 100.
        if (dx == 0f || (dx > 0f) != (creature.directionSign > 0)) {
            creature.worldX = targetX
            finish()
        }
    }
}
