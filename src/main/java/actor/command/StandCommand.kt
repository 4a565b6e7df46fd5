package actor.command

import app.command.Command
import landscape.spine.AnimationParams

/**
 * Makes the actor stand: shows it and loops its "stand" animation ("walk/stay" when the skeleton
 * has none), then finishes.
 */
class StandCommand : Command() {
    override fun start() {
        val actor = script.arenaActor
        actor.isVisible = true
        val name = if (actor.spine.state.hasAnimation("stand")) "stand" else "walk/stay"
        script.tracker.playAnimation(0, AnimationParams(name, loop = true))
        finish()
    }
}
