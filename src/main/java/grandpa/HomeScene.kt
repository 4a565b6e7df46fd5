package grandpa

import app.village.human.ScriptHuman
import app.village.human.VillageHuman

/** Going home at the end of a scene. */
class HomeScene {
    /**
     * The human goes in by the scene's own clip: the target's first name plays on the body track and
     * its second on the door; the command ends (the human gone in) when the clip is over.
     */
    class HomeInAction(private val human: VillageHuman) : ScriptHuman.HomeInCommand() {
        override fun onHomeInDone() {
            val target = getTarget() ?: return finishAndDisappear()
            human.playAnimation(0, target.first, false)
            human.arena3.sceneNodes.playDoorTransition(target.second, script.speedScale)
        }
    }
}
