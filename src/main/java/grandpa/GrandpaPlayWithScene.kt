package grandpa

import app.arena.ArenaActor
import app.arena.EndAction
import app.command.PlayAnimationCommand
import util.DirectionUtils

/**
 * Grandpa plays patty-cake with a partner who turns to face him.
 */
class GrandpaPlayWithScene(private val partner: ArenaActor) : ActorSceneBase("grandpa_play_with") {
    override fun buildSequence() {
        partner.direction = DirectionUtils.opposite(arenaActor.direction)
        add(PlayAnimationCommand(listOf("patty_cake/default"), false, false))
        add(EndAction())
    }
}
