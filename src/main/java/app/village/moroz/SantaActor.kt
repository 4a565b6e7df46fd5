/*
 * Seasonal character that shares the moroz skeleton but uses the santa skin and pose, and arrives
 * through SantaFlyScene. Its region test is the reverse of MorozActor's, so for one context at
 * most one of the two may arrive.
 */
package app.village.moroz

import ids.Regions
import village.VillageArena

class SantaActor(arena: VillageArena) : SeasonalCharacter(arena) {
    init {
        poseAnimation = "santa/loop"
        name = "santa"
        prefix = "moroz"
        label = "moroz"
        slotNames = arrayOf("moroz.skel")
        skin = "santa"
        flipMode = 2
        scale = 0.15f
    }

    override fun onInit() {
        super.onInit()
        applyLightSlots(lightNames)
    }

    override val isArrivalEnabled: Boolean
        get() = context.seasonInfo.santaEnabled.value && context.regionId != Regions.morozRegionId()

    override fun performArrival() {
        runScript(SantaFlyScene())
    }

    companion object {
        private val lightNames by lazy {
            ArrayList<String>().apply {
                // The lit slots are star1 to star21, then glowb1 to glowb50, then the shared
                // script names.
                for (i in 1..21) {
                    add("star$i")
                }
                for (i in 1..50) {
                    add("glowb$i")
                }
                addAll(SeasonalCharacter.scriptNames)
            }.toTypedArray()
        }
    }
}
