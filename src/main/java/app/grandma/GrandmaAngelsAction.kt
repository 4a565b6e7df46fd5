/*
 * Grandma-side snow angels script. On start she enters her second going activity, and she plays
 * idle/0 while both actors keep the activity and grandpa's going activity matches. Otherwise she
 * walks to a pinned target and exits.
 */
package app.grandma

import actor.command.ExitCommand
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import village.VillageTarget

class GrandmaAngelsAction(private val scene: SnowAngelsScene): GrandmaScript("grandma-snow-angels") {

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onIdle() {
        if (actor.isActivityActive(scene.animName) && scene.grandpa.isActivityActive(scene.animName)) {
            // When grandpa's going activity differs, this tick queues nothing.
            if (scene.grandpa.goingActivity2 == scene.animName) {
                playIdleAnimation("idle/0")
            }
        } else {
            val v = VillageTarget()
            v.isPinned = true
            addScript(GoTargetHumanCommand(v))
            addCommand(ExitCommand())
        }
    }

    override fun onStart() {
        actor.enterGoingActivity2()
    }


}
