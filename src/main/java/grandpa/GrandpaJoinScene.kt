package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa joins in the fun going on at the track.
 */
class GrandpaJoinScene : ActorSceneBase("grandpa_join") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("joy/joy2"), true, false))
        add(EndAction())
    }
}
