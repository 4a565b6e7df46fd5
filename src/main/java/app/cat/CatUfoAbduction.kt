/*
 * Runs a paired cat-and-UFO scene. On init, a coin flip decides whether the cat is taken. The two
 * think methods queue start, loop and outcome animations separated by SyncCommands, with names
 * chosen by actor type. A taken cat is hidden and the scenario ends. Otherwise the cat is pushed
 * ahead and sent running. Both paths end by refreshing placement and extracting AI.
 */
package app.cat

import app.abduction.AbductionScenario
import app.abduction.Ufo
import app.abduction.AbductionScript
import app.abduction.UfoPartnerActivity
import app.arena.EndAction
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.command.SyncCommand
import actor.command.CommandGo
import kotlin.random.Random

class CatUfoAbduction(ufo: Ufo, private val cat: app.cat.Cat) : UfoPartnerActivity(
    ufo,
    cat
) {

    private var abducting = false

    /**
     * One step name maps to a path for each actor: "loop" gives abduction/cat/loop for a Ufo and
     * scene/ufo/loop for a Cat; any other actor throws IllegalStateException.
     */
    private fun animationName(actor: ArenaActor, name: String): String = when (actor) {
        is Ufo -> "abduction/cat/$name"
        is Cat -> "scene/ufo/$name"
        else -> error("Unexpected actor ${actor.name}")
    }

    override fun deactivate() {
        cat.lightFraction = Float.NaN
        super.deactivate()
    }

    override fun onInit() {
        ufo.direction = cat.direction
        abducting = Random.nextBoolean()

        // The release lock must be unset before this scene claims it; check throws
        // IllegalStateException if it is already true.
        if (abducting) {
            check(!cat.releaseLock.value)
            cat.releaseLock.value = true
        }
    }

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is AbductionScript)
        val actor = s.arenaActor

        s.add(SyncCommand())
        s.addCallback { cat.lightFraction = 1f }

        s.addPlay(animationName(actor, "start"))
        s.add(SyncCommand())

        s.addPlay(animationName(actor, "loop"))
        s.add(SyncCommand())

        s.addPlay(animationName(actor, if (abducting) "abduction" else "end"))
        if (abducting) s.add(PartnerAnimation("end", variant))
        s.addCallback { s.arenaActor.refreshPlacement(); s.extractAI() }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        require(s is AbductionScenario)
        val actor = s.arenaActor

        s.add(SyncCommand())
        s.addPlay(animationName(actor, "start"))

        s.add(SyncCommand())
        s.addPlay(animationName(actor, "loop"))

        s.add(SyncCommand())
        s.addPlay(animationName(actor, if (abducting) "abduction" else "end"))

        // A taken cat is unmirrored, idle-locked and hidden, then EndAction is queued.
        if (abducting) {
            s.addCallback {
                cat.isMirrored = false
                cat.isIdleLocked = true
                cat.isVisible = false
            }
            s.add(EndAction())
        } else {
            s.addCallback {
                cat.direction = actor.direction
                cat.gaitName = "run"
                cat.isStanding = false
                // Moves the cat 6 units in its facing direction, scaled by projectorScale; for
                // example, sign -1 and scale 2 moves it 12 to the left.
                cat.worldX += cat.directionSign * 6f * cat.projectorScale
                cat.lightFraction = Float.NaN
            }

            s.addScript(CommandGo().apply { setInstantMove(true) })
        }

        s.addCallback { s.arenaActor.refreshPlacement(); s.extractAI() }
    }

    /**
     * This is the scenario's entry point, and it builds the activity from its UFO and actor; the
     * cast throws unless the actor is a Cat.
     */
    class CatUfoAbductionFactory : AbductionScenario("catUfoAbduction") {
        override fun createApproachActivity() =
            CatUfoAbduction(this.ufo, this.actor as Cat)
    }
}
