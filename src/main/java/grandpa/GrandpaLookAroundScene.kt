package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa stops and looks up at the sky.
 */
class GrandpaLookAroundScene : ActorSceneBase("grandpa_look_around") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("mini_scene/look_in_the_sky"), false, false))
        add(EndAction())
    }
}
