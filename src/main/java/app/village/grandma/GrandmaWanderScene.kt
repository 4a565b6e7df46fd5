package app.village.grandma

import actor.command.CommandGo
import random.RandomUtil

/**
 * Grandma's life outside the house: she walks to a random spot of the arena's walk graph, stays
 * there a while and goes on, until the scene is cancelled.
 */
class GrandmaWanderScene : GrandmaScript("grandma_wander") {
    private var pauseFirst = false

    /** Makes her stand a while where she is before the first walk. */
    fun startTimers() {
        pauseFirst = true
    }

    override fun onStart() {
        super.onStart()
        if (pauseFirst) addDelay(nextPause())
        addStep()
    }

    private fun addStep() {
        val nodes = arenaActor.cameraTransform.nodeEntries.keys.toTypedArray()
        add(CommandGo(RandomUtil.pick(nodes)))
        addDelay(nextPause())
        addCallback { addStep() }
    }

    private fun nextPause(): Long = RandomUtil.nextInt(5_000, 20_000).toLong()
}
