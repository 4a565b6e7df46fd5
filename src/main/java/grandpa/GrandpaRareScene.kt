package grandpa

import app.arena.EndAction
import app.command.ScriptCommand

/**
 * Rare scene: in warm sun with nothing falling grandpa sunbathes (the tree's scene); otherwise he
 * performs the tree's shaman dance.
 */
class GrandpaRareScene : ActorSceneBase("grandpa_rare") {
    override fun buildSequence() {
        val sunbathe = GrandpaSunbathe()
        sunbathe.actor = arenaActor
        if (sunbathe.canStart()) {
            add(ScriptCommand(sunbathe))
        } else {
            val shaman = GrandpaShaman()
            shaman.actor = arenaActor
            add(ScriptCommand(shaman))
        }
        add(EndAction())
    }
}
