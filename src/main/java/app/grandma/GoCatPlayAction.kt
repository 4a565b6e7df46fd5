package app.grandma

import actor.command.ExitCommand
import actor.command.IdleAnimationCommand
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import script.Script
import village.VillageTarget

class GoCatPlayAction(private val scene: CatPlayScene): GrandmaScript("goCatPlay") {

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onIdle() {
        if (grandma.isActivityActive(scene.playName) && scene.cat.isActivityActive(scene.playName)) {
            // While the cat is already going to the activity, grandma idles in 100 ms steps until
            // the cat is ready.
            if (scene.cat.goingActivity2 == scene.playName) {
                addCommand(IdleAnimationCommand(actor.idleAnimation))
                addDelay(100L)
            } else {
                // Plays the cat's animation script first, then links grandma to the scene in the
                // callback that follows.
                addScript(Script.PlayAnimScriptCommand(scene.cat.animScript))
                addCallback { s -> runCatPlayAction(this, scene, s)}
            }
        } else {
            // Plays a short idle before walking to a pinned village target and exiting.
            playIdleAnimation("idle/45")
            val v = VillageTarget()
            v.isPinned = true
            addScript(GoTargetHumanCommand(v))
            addCommand(ExitCommand())
        }
    }

    private fun runCatPlayAction(action: GoCatPlayAction, target: CatPlayScene, script: Script) {
        action.setInteraction(target)
    }

    override fun onStart() {
        grandma.enterGoingActivity2()
    }


}
