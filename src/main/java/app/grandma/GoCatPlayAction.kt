/*
 * Grandma-side approach script for the cat play. While both actors keep the play activity, grandma
 * idles as long as the cat's going activity still names the play, then waits on the cat's
 * animation script and hands her interaction to the scene. If either drops the activity, she walks
 * to a pinned target and exits.
 */
package app.grandma

import actor.command.ExitCommand
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import script.Script
import app.arena.ArenaTarget

class GoCatPlayAction(private val scene: CatPlayScene): GrandmaScript("goCatPlay") {

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onIdle() {
        if (human.isActivityActive(scene.playName) && scene.cat.isActivityActive(scene.playName)) {
            if (scene.cat.goingActivity == scene.playName) {
                addPlay(arenaActor.buildAnimationName(arenaActor.idleVariant))
                addDelay(100L)
            } else {
                // checkNotNull throws IllegalStateException if the cat has no animation script.
                addScript(checkNotNull(scene.cat.animScript))
                addCallback { s -> runCatPlayAction(this, scene, s)}
            }
        } else {
            addPlay("idle/45")
            val v = ArenaTarget()
            v.setPinned(true)
            addScript(GoTargetHumanCommand(v))
            add(ExitCommand())
        }
    }

    private fun runCatPlayAction(action: GoCatPlayAction, target: CatPlayScene, script: Any?) {
        action.interaction = target
    }

    override fun onStart() {
        human.enterGoingActivity()
    }


}
