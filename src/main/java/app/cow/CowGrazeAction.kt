/*
 * Grazing activity for the cow. On start it swaps in a graze gait with click curves scaled by
 * projectorScale, and on finish it sets the gait name back to "walk". Each check of
 * isGrazeDisabled lets a CowWander parent cut grazing short for a UFO abduction.
 */
package app.cow

import landscape.spine.SpineActor
import app.ui.item.GuideItem
import landscape.spine.Curve
import village.cattle.GrazeActivity

class CowGrazeAction: GrazeActivity("cow_graze") {
    init {
        setGrazeThreshold(0.02f)
    }

    override fun doFinish() {
        cattle.gaitName = "walk"
    }

    override fun onStart() {
        val actor: SpineActor = cattle
        val gait = GuideItem("graze")
        gait.title = "graze/walk"
        gait.scale = 0.26f
        gait.clickAction = Curve(cattle.projectorScale * 62.47f)
        gait.longClickAction = Curve(cattle.projectorScale * 132f, cattle.projectorScale * 68f)
        actor.setGait(gait)
    }


    /**
     * This property has a side effect. When the parent CowWander's tryUfoAbduction returns true,
     * the activity finishes itself and reports grazing disabled. Any other parent never disables
     * grazing.
     */
    override val isGrazeDisabled: Boolean
        get() {
        val script = parent
        if (script is CowWander) {
            if (script.tryUfoAbduction()) {
                finish()
                return true
            }
        }
        return false
    }

    companion object {
    }
}
