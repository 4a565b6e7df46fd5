package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa greets the viewer with a joyful gesture.
 */
class GrandpaGreetScene : ActorSceneBase("grandpa_greet") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf(Grandpa.getAnimationNames().random()), false, false))
        add(EndAction())
    }
}
