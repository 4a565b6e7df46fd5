package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Rare scene: grandpa performs the shaman dance.
 */
class GrandpaRareScene : ActorSceneBase("grandpa_rare") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("schaman/dance"), true, false))
        add(EndAction())
    }
}
