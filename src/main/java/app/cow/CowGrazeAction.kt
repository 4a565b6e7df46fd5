package app.cow

import landscape.spine.SpineActor
import gait.Gait
import landscape.spine.Curve
import village.cattle.GrazeActivity

class CowGrazeAction: GrazeActivity("cow_graze") {
    init {
        // Graze threshold 0.02.
        setGrazeThreshold(0.02f)
    }

    override fun doFinish() {
        // Restores the normal walk gait that onStart replaced with the graze gait.
        getSpineActor().selectGait("walk")
    }

    override fun onStart() {
        val actor: SpineActor = getSpineActor()
        val gait = Gait("graze")
        gait.setAnimationName("graze/walk")
        // A slow graze walk, about a quarter of normal speed.
        gait.setTimeScale(0.26f)
        gait.setStepOffsets(Curve(getSpineActor().getWorldScale() * 62.47f))
        gait.setStepLengths(Curve(getSpineActor().getWorldScale() * 132f, getSpineActor().getWorldScale() * 68f))
        actor.setCurrentGait(gait)
    }


    override fun isGrazeDisabled(): Boolean {
        val script = getWalkScript()
        if (script is CowWander) {
            // Abduction takes priority: if it starts, grazing ends and is reported as disabled.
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
