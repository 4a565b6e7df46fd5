package grandpa

import app.arena.EndAction
import app.command.DelayAction
import app.command.PlayAnimationCommand

/**
 * Grandpa stands still for two to six seconds.
 */
class GrandpaWaitScene : ActorSceneBase("grandpa_wait") {
    override fun buildSequence() {
        add(DelayAction((2000L..6000L).random()))
        add(EndAction())
    }
}
