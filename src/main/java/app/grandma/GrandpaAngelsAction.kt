/*
 * Grandpa-side snow angels script. While both keep the activity, he idles as long as his going
 * activity matches, then queues a callback that hands his interaction to the scene. If either
 * drops the activity, he walks to a pinned target and exits.
 */
package app.grandma

import actor.command.ExitCommand
import app.village.human.GoTargetHumanCommand
import grandpa.GrandpaScene2
import script.Script
import village.VillageTarget

class GrandpaAngelsAction(private val scene: SnowAngelsScene): GrandpaScene2("grandpa-snow-angels") {

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onIdle() {
        if (actor.isActivityActive(scene.animName) && grandpaPos.isActivityActive(scene.animName)) {
            if (grandpaPos.goingActivity2 == scene.animName) {
                playIdleAnimation("idle/0")
            } else {
                // The handover runs as a queued callback, not at once.
                addCallback { s -> runGrandpaAction(this, scene, s) }
            }
        } else {
            val v = VillageTarget()
            v.isPinned = true
            addScript(GoTargetHumanCommand(v))
            addCommand(ExitCommand())
        }
    }

    /**
     * The script argument is ignored.
     */
    private fun runGrandpaAction(action: GrandpaAngelsAction, target: SnowAngelsScene, script: Script) {
        action.setInteraction(target)
    }

    override fun onStart() {
        actor.enterGoingActivity2()
    }


}
