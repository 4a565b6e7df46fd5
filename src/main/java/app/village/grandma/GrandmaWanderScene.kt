package app.village.grandma

import actor.command.CommandGo
import random.RandomUtil

/**
 * Grandma's life outside the house: she walks to a random spot of the arena's walk graph, stays
 * there a while and goes on, until the scene is cancelled; now and then she plays one of the tree's
 * scenes instead ([pickScene]).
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
        val scene = pickScene(season, RandomUtil.nextFloat(0f, 1f))
        if (scene != null) {
            add(scene)
            return
        }
        // Off the stage or hidden, she first comes out of the house, as the humans' walks do.
        if (arenaActor.stage == null || !arenaActor.isVisible) addHomeOutSpawn()
        val nodes = arenaActor.cameraTransform.nodeEntries.keys.toTypedArray()
        add(CommandGo(RandomUtil.pick(nodes)))
        addDelay(nextPause())
        addCallback { addStep() }
    }

    private fun nextPause(): Long = RandomUtil.nextInt(5_000, 20_000).toLong()

    companion object {
        /** Share of her walks in winter that end in ice skating. */
        const val SKATING_CHANCE = 0.2f

        /** The tree's scene she plays instead of her next walk, null to walk: skating in winter on [roll] (0..1) under [SKATING_CHANCE]. */
        fun pickScene(season: String?, roll: Float): GrandmaScript? =
            if (season == "winter" && roll < SKATING_CHANCE) IceSkatingScript() else null
    }
}
