/*
 * Plays the stretch clip, pauses a second, then ends the scene.
 */
package grandpa

import app.arena.EndAction
import app.command.DelayAction
import app.command.PlayAnimationCommand

/**
 * Grandpa stretches and stands a moment.
 */
class GrandpaYawnScene : ActorSceneBase("grandpa_yawn") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("stretch"), false, false))
        // A fixed 1000 ms, where the stand and wait scenes draw random delays.
        add(DelayAction(1000L))
        add(EndAction())
    }
}
