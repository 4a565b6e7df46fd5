/*
 * Queues one thinking clip, then an end action that closes the scene.
 */
package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa stops to think.
 */
class GrandpaPonderScene : ActorSceneBase("grandpa_ponder") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("mini_scene/thinkig_like_steve"), true, false))
        add(EndAction())
    }
}
