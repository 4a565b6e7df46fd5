package people

import script.Script
import street.ManAction

/**
 * Runs a man's actions in order: he walks to each action's x at the pace of its street stay (a
 * street width in its duration) while his walk is enabled, then its script runs. An action whose
 * x he already holds is resumed where he is (onInterrupted). Finishes after the last action.
 */
class FeedTask(private val man: Engineer, private val actions: MutableList<ManAction>) : Script() {
    private var index = -1
    private var walkingTo: ManAction? = null

    override fun onStart() {
        index = -1
        next()
    }

    private fun next() {
        while (isRunning) {
            index++
            val action = actions.getOrNull(index) ?: return finish()
            if (man.worldX != action.targetX) {
                walkingTo = action
                man.direction = if (action.targetX > man.worldX) 2 else 1
                return
            }
            action.onInterrupted(man)
        }
    }

    override fun doTick(delta: Long) {
        val action = walkingTo ?: return
        if (!man.walkEnabled || subScript != null) return
        val nap = action.task
        val width = nap?.let { it.street.rightX - it.street.leftX } ?: 0f
        val speed = if (nap != null && nap.duration > 0) width / nap.duration else man.landscapeVectorScale * 0.0014f
        val dx = action.targetX - man.worldX
        val step = speed * delta
        if (kotlin.math.abs(dx) > step) {
            man.worldX += if (dx > 0) step else -step
            return
        }
        man.worldX = action.targetX
        walkingTo = null
        addScript(action.createScript(man)) { _ -> next() }
    }
}
