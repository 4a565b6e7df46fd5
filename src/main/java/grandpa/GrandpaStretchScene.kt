/*
 * Plays grandpa's stretch clip, then ends the scene.
 */
package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa stretches.
 */
class GrandpaStretchScene : ActorSceneBase("grandpa_stretch") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("stretch"), false, false))
        // Queued after the clip, so the scene ends once it has played.
        add(EndAction())
    }
}
