package grandpa

import app.arena.EndAction
import app.command.DelayAction

/**
 * Grandpa turns to his default facing and stands for three to eight seconds.
 */
class GrandpaStandScene : ActorSceneBase("grandpa_stand") {
    override fun buildSequence() {
        arenaActor.faceDefaultDirection()
        add(DelayAction((3000L..8000L).random()))
        add(EndAction())
    }
}
