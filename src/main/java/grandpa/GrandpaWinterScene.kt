package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Winter scene: grandpa jumps for joy in the snow.
 */
class GrandpaWinterScene : ActorSceneBase("grandpa_winter") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("joy/joy_jump"), true, false))
        add(EndAction())
    }
}
