/*
 * Queues the dog whistle clip, then an end action that closes the scene.
 */
package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa whistles for the dog.
 */
class GrandpaFetchScene : ActorSceneBase("grandpa_fetch") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("dog/whistle"), true, false))
        add(EndAction())
    }
}
