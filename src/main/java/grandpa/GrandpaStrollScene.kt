package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa picks a flower on his stroll.
 */
class GrandpaStrollScene : ActorSceneBase("grandpa_stroll") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("mini_scene/pluck_a_flower"), true, false))
        add(EndAction())
    }
}
