/*
 * Sets up a fly actor whose fly-through runs a WitchFlyThrough script, using "witch/fly_1" as its
 * pose. Its glow slot names are built once and shared by every instance.
 */
package fairytale.scene

import app.ids.RandomPicker
import village.VillageArena

/** Fairy-tale witch flying past the village as a straight-line fly-through. */
class WitchActor(arena: VillageArena) : FlyActor(arena) {
    private val glowNames: Array<String> = initGlowNames()

    init {
        poseAnimation = "witch/fly_1"
        name = "baba_yaga"
        prefix = "baba_yaga"
        label = "baba_yaga"
        slotNames = arrayOf("baba_yaga.skel")
        flipMode = 2
        scale = 0.4f
    }

    override fun runFlyThrough() {
        runScript(WitchFlyThrough())
    }

    override fun getGlowNames(): Array<String> = glowNames

    companion object {
        /**
         * Each animation name is paired with a float, and WitchFlyEffect calls pick() here for its
         * default animation.
         */
        val flyAnimations = RandomPicker(arrayOf(0.8f to "witch/fly_1", 0.1f to "witch/fly_2", 0.1f to "witch/fly_3"))

        private val glowNamesProvider: Lazy<Array<String>> = lazy { createGlowNames() }

        private fun createGlowNames(): Array<String> {
            val names = mutableListOf<String>()
            // `1 until 48` excludes 48, giving 47 names, glow1 to glow47.
            for (i in 1 until 48) {
                names.add("glow$i")
            }
            return names.toTypedArray()
        }

        private fun initGlowNames(): Array<String> = glowNamesProvider.value
    }
}
