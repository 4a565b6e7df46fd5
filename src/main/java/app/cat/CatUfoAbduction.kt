package app.cat

import app.abduction.AbductionScenario
import app.abduction.Ufo
import app.abduction.UfoArenaScene
import app.abduction.UfoPartnerActivity
import app.arena.AbductionEndCommand
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.command.WaitCommand
import actor.command.CommandGo
import kotlin.random.Random

class CatUfoAbduction(ufo: Ufo, private val cat: app.cat.Cat) : UfoPartnerActivity(
    ufo,
    cat
) {

    private var abducting = false

    /**
     * Ufo and Cat use different animation prefixes; any other actor type throws.
     */
    private fun animationName(actor: ArenaActor, name: String): String = when (actor) {
        is Ufo -> "abduction/cat/$name"
        is Cat -> "scene/ufo/$name"
        else -> error("Unexpected actor ${actor.name}")
    }

    override fun onExit() {
        // NaN is passed as the light fraction on exit, paired with the 1f set when the scene
        // starts.
        cat.setLightFraction(Float.NaN)
        super.onExit()
    }

    override fun onEnter() {
        ufo.direction = cat.direction
        // Chooses once per entry whether the cat is taken or released, and both scene setups read
        // this flag.
        abducting = Random.nextBoolean()

        if (abducting) {
            // Fails if another abduction already holds the release lock; the lock is set only on
            // the abducting branch.
            check(!cat.releaseLock.value)
            cat.releaseLock.value = true
        }
    }

    override fun setupScene(s: ScriptArenaActor) {
        require(s is UfoArenaScene)
        val actor = s.arenaActor

        s.addCommand(WaitCommand())
        s.addCallback { cat.setLightFraction(1f) }

        s.addAnimation(animationName(actor, "start"))
        s.addCommand(WaitCommand())

        s.addAnimation(animationName(actor, "loop"))
        s.addCommand(WaitCommand())

        s.addAnimation(animationName(actor, if (abducting) "abduction" else "end"))
        if (abducting) s.addCommand(UfoPartnerActivity.PartnerAnimation("end", variant))
        s.addCallback { s.arenaActor.refresh(); s.extractAI() }
    }

    override fun setupAbduction(s: ScriptArenaActor) {
        require(s is AbductionScenario)
        val actor = s.arenaActor

        s.addCommand(WaitCommand())
        s.addAnimation(animationName(actor, "start"))

        s.addCommand(WaitCommand())
        s.addAnimation(animationName(actor, "loop"))

        s.addCommand(WaitCommand())
        s.addAnimation(animationName(actor, if (abducting) "abduction" else "end"))

        if (abducting) {
            s.addCallback {
                // On abduction the cat is hidden and idle-locked instead of running away.
                cat.isMirrored = false
                cat.setIdleLocked(true)
                cat.isVisible = false
            }
            s.addScript(AbductionEndCommand())
        } else {
            s.addCallback {
                cat.setDirection(DirectionUtils.toDirection(actor.direction))
                cat.gait = "run"
                cat.isStanding = false
                // Nudges the cat 6 units along its facing, scaled by projectorScale, before it
                // runs off.
                cat.worldX += cat.directionSign * 6f * cat.projectorScale
                cat.setLightFraction(Float.NaN)
            }

            s.addScript(CommandGo().apply { instantMove = true })
        }

        // Runs after both branches, refreshing the actor and handing control back.
        s.addCallback { s.arenaActor.refresh(); s.extractAI() }
    }

    class CatUfoAbductionFactory : AbductionScenario("catUfoAbduction") {
        override fun createApproachActivity() =
            CatUfoAbduction(this.ufo, this.actor as Cat)
    }
}
