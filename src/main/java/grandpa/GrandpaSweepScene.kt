package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa tidies the yard, gathering the chopped wood.
 */
class GrandpaSweepScene : ActorSceneBase("grandpa_sweep") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("woodcutter/choop_wood_collect"), true, false))
        add(EndAction())
    }
}
