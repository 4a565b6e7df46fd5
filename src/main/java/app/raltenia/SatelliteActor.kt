/*
 * An ArenaActor for the satellite skeleton that starts in the first loop animation and has its
 * glow slots lit on every color transform update.
 */
package app.raltenia

import app.arena.ArenaActor
import time.units.AnimationNames
import village.VillageArena

class SatelliteActor(arena: VillageArena): ArenaActor(arena) {
    init {
        name = "satellite"
        prefix = "pig"
        label = "pig"
        slotNames = arrayOf("satellite.skel")
        poseAnimation = SatelliteConstants.loopNames.get(0)
        scale = 2.5f
    }

    override fun updateColorTransform2() {
        super.updateColorTransform2()
        applyLightSlots(SatelliteConstants.glowNames)
    }

    companion object SatelliteConstants {
        val loopNames = AnimationNames.buildNames("loop_", 2, 1)
        private val glowNames by lazy {
            val result = ArrayList<String>()
            // 1 until 5 excludes 5, giving the four names glow_1 to glow_4, built once on first
            // use.
            for (i in 1 until 5) {
                result.add("glow_$i")
            }
            result.toTypedArray<String>()
        }
    }
}
