package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand
import app.command.ScriptCommand

/**
 * Rare scene: in warm sun with nothing falling grandpa sunbathes (the tree's scene); otherwise he
 * performs the shaman dance.
 */
class GrandpaRareScene : ActorSceneBase("grandpa_rare") {
    override fun buildSequence() {
        val sunbathe = GrandpaSunbathe()
        sunbathe.actor = arenaActor
        if (sunbathe.canStart()) {
            add(ScriptCommand(sunbathe))
        } else {
            add(PlayAnimationCommand(listOf("schaman/dance"), true, false))
        }
        add(EndAction())
    }
}
