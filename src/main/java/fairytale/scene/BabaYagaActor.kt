/*
 * Sets up a fly actor whose fly-through runs a YagaFlyThrough script, using the first shared fly
 * frame as its pose. Its glow slot names are built once and shared by every instance.
 */
package fairytale.scene

import time.units.AnimationNames
import village.VillageArena

/** Fairy-tale Baba Yaga flying past the village as a straight-line fly-through. */
class BabaYagaActor(arena: VillageArena) : FlyActor(arena) {
    /**
     * This is initialised before the init block, and each instance holds the same lazily built
     * array.
     */
    private val glowNames: Array<String> = initGlowNames()

    init {
        poseAnimation = flyFrameNames[0]
        name = "baba_yaga"
        prefix = "baba_yaga"
        label = "baba_yaga"
        slotNames = arrayOf("baba_yaga.skel")
        flipMode = 2
        scale = 0.4f
    }

    override fun runFlyThrough() {
        runScript(YagaFlyThrough())
    }

    override fun getGlowNames(): Array<String> = glowNames

    companion object {
        val flyFrameNames: Array<String> = AnimationNames.buildNames("baba_yaga/fly_", 3, 1)

        private val glowNamesProvider: Lazy<Array<String>> = lazy { createGlowNames() }

        private fun createGlowNames(): Array<String> {
            val names = mutableListOf<String>()
            // `1 until 9` excludes 9, giving eight names, glow1 to glow8.
            for (i in 1 until 9) {
                names.add("glow$i")
            }
            return names.toTypedArray()
        }

        private fun initGlowNames(): Array<String> = glowNamesProvider.value
    }
}
