package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa dozes off standing, sleeps a while and wakes up.
 */
class GrandpaNapScene : ActorSceneBase("grandpa_nap") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("bench/bench_sleep_start", "bench/bench_sleep", "bench/bench_sleep_finish"), true, false))
        add(EndAction())
    }
}
