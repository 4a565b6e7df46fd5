package actor.command

import app.command.PlayAnimationCommand
import util.DirectionUtils

/** Plays the first step of a walk from standing, led by the leg on side [direction] (1 left, 2 right). */
class StepCommand : PlayAnimationCommand() {
    var direction = 0

    /** Time scale of the step animation. */
    var speed = 1f

    override fun start() {
        val actor = script.arenaActor
        val sided = actor.buildAnimationName("start_" + DirectionUtils.toName(direction))
        animations = listOf(if (actor.spine.state.hasAnimation(sided)) sided else actor.buildAnimationName("start"))
        super.start()
        track?.timeScale = speed
    }
}
