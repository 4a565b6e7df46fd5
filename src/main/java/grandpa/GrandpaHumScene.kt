/*
 * Queues the balalaika start, middle and finish clips as one play command, then an end action.
 */
package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa plays a tune on the balalaika.
 */
class GrandpaHumScene : ActorSceneBase("grandpa_hum") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("balalayika/balalayka_start", "balalayika/balalayka", "balalayika/balalayka_finish"), true, false))
        add(EndAction())
    }
}
