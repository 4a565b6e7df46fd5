/*
 * Seasonal character with the moroz skin, skeleton and walk gait, posed on the moroz/loop clip. It
 * arrives only when the season info enables it and the current region is the moroz region, and its
 * arrival runs MorozRideScene. It lights only the shared SeasonalCharacter script slots.
 */
package app.village.moroz

import app.ui.item.GuideItem
import ids.Regions
import village.VillageArena

class MorozActor(arena: VillageArena) : SeasonalCharacter(arena) {

    init {
        poseAnimation = "moroz/loop"
        registerGait(GuideItem("moroz").apply {
            subtitle = "loop"
        })
        name = "moroz"
        prefix = "moroz"
        label = "moroz"
        slotNames = arrayOf("moroz.skel")
        skin = "moroz"
        flipMode = 2
        scale = 0.15f
        gaitWalk = GuideItem("moroz")
    }

    override fun onInit() {
        super.onInit()
        applyLightSlots(lightNames)
    }

    /** His ride's clip is his walk gait's own ("moroz"), which moves him at his walk speed. */
    override val moveAnimationName: String
        get() = gaitWalk.name

    override val isArrivalEnabled: Boolean
        get() = context.seasonInfo.isMorozEnabled() && context.regionId == Regions.morozRegionId()

    override fun performArrival() {
        runScript(MorozRideScene())
    }

    companion object {
        private val lightNames by lazy {
            ArrayList<String>().apply {
                addAll(SeasonalCharacter.scriptNames)
            }.toTypedArray()
        }
    }
}
