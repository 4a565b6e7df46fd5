package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa takes a break and stands with his cup.
 */
class GrandpaSmokeScene : ActorSceneBase("grandpa_smoke") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("coffee/stand"), true, false))
        add(EndAction())
    }
}
