/*
 * Swaps the horse onto a slow "graze" gait, mirrored if needed, while grazing, and sets the gait
 * back to "walk" when done.
 */
package app.horse

import app.ui.item.GuideItem
import landscape.spine.Curve
import village.cattle.GrazeActivity

class HorseGraze : GrazeActivity("horse_graze") {

    override fun doFinish() {
        animal.gaitName = "walk"
    }

    override fun onStart() {
        if (!animal.isMirrored) {
            animal.mirror()
        }
        val gait = GuideItem("graze")
        gait.title = "graze/walk"
        gait.scale = 0.2f
        // Click curves scale with the animal's projectorScale.
        gait.clickAction = Curve(186.1f * animal.projectorScale)
        gait.longClickAction = Curve(224f*animal.projectorScale,193f*animal.projectorScale)
        animal.setGait(gait)
    }

    companion object {
    }
}
