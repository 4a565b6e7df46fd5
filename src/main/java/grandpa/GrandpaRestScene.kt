package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa catches his breath and wipes his brow.
 */
class GrandpaRestScene : ActorSceneBase("grandpa_rest") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("mini_scene/sweat"), false, false))
        add(EndAction())
    }
}
