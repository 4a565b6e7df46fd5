/*
 * Runs a bench sleep sequence between two actors. On B's (the grandma bench script) first think it
 * queues the sleep start and idle loops; on its second think it queues the finish and sets
 * sleepDone. A snores on each think until that flag makes it queue ExtractAiCommand instead.
 */
package app.grandma

import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.village.grandma.GrandmaBenchScript
import actor.command.ExtractAiCommand
import grandpa.GrandpaBench
import kotlin.random.Random

class BenchSleepTransition(
    a: ScriptArenaActor,
    b: ScriptArenaActor,
    startNow: DuelScripts.StartMode,
) : DuelScripts(a, b, startNow) {

    private var sleepStarted = false
    private var sleepDone = false

    override fun onBeforeStart() {
        scriptA.arenaActor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is GrandpaBench)
        s.addCallback {
            // The callback sets A's pseudoZ to B's worldZ plus one; for example, a worldZ of 10
            // gives 11.
            s.arenaActor.pseudoZ = scriptB.arenaActor.worldZ + 1f
        }
        if (sleepDone) {
            s.add(ExtractAiCommand())
        } else {
            s.add(s.SnoreEntry())
        }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        require(s is GrandmaBenchScript)

        if (sleepStarted) {
            s.add(s.BenchAction("bench/sleep_finish"))
            s.add(ExtractAiCommand())
            sleepDone = true
        } else {
            s.add(s.BenchAction("bench/sleep_start"))
            // The idle animation plays one more time than the random count.
            repeat(Random.nextInt(5, 7) + 1) {
                s.add(s.BenchAction("bench/sleep_idle"))
            }
            sleepStarted = true
        }
    }
}
