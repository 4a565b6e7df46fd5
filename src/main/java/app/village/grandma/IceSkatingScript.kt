/*
 * Runs grandma's winter skating. onStart starts the skate sounds, dresses her as a skater, puts
 * her at node 18 (placed directly under flag 1, otherwise appearing and walking there) and plays
 * the start animation. Each idle adds one random skating animation until a target of 8 to 10 is
 * reached. Then she plays the end animation, walks to node 2, waits for the door, goes home and
 * ends. The lazily built sound helper feeds every skate animation and is disposed in doFinish.
 */
package app.village.grandma

import actor.command.WaitDoorCommand
import app.arena.ArenaTarget
import app.arena.EndAction
import app.ids.Random
import app.raltenia.PigJudgeScript
import app.village.human.GoTargetHumanCommand
import app.village.human.SkateSoundHelper
import kotlin.random.nextInt

class IceSkatingScript : GrandmaScript("grandma_ice_skating") {
    private var skatesDone = 0
    private var targetSkates = 0
    val skateSounds: SkateSoundHelper by lazy { createSkater(this) }

    init {
        isPersistent = true
    }

    override fun doFinish() {
        this.skateSounds.dispose()
    }

    override fun onStart() {
        this.skateSounds.start()
        // The range is inclusive, so the target is 8, 9 or 10.
        targetSkates = kotlin.random.Random.nextInt(8..10)
        human.setClothSkin("skater")
        if (this.hasFlag(1)) {
            placeAtNode(18)
            this.setActorDirection(2)
        } else {
            appear()
            addCommand(GoTargetHumanCommand(ArenaTarget(18)))
        }
        addAction(SkateSoundHelper.SkateAnimation(this.skateSounds, "skates/start"))
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    override fun isAvailable(): Boolean {
        val available: Boolean
        // Available only in the "winter" context while the world context is not blocked.
        if (!this.worldContext.isBlocked() && this.contextName == "winter") {
            available = true
        } else {
            available = false
        }

        return available
    }

    override fun onIdle() {
        var done = this.skatesDone
        // Example: with a target of 9, calls one to nine each add a skating animation and the
        // tenth queues the exit sequence.
        if (done >= targetSkates) {
            // Half the time, an unspawned partner is started with a judge script as she leaves.
            if (!this.partner.isSpawned && kotlin.random.Random.nextFloat() < 0.5F) {
                this.partner.runScriptLoadedDefaults(PigJudgeScript())
            }
            addAction(SkateSoundHelper.SkateAnimation(this.skateSounds, "skates/end"))
            addCommand(GoTargetHumanCommand(ArenaTarget(2)))
            addAction(WaitDoorCommand())
            addAction(createHomeAction())
            addAction(EndAction())
            return
        }
        ++done
        this.skatesDone = done
        val anim = Random.pick(SKATE_ANIMS)
        addAction(SkateSoundHelper.SkateAnimation(this.skateSounds, anim))
    }

    companion object {
        private val SKATE_ANIMS = arrayOf("skates/skating", "skates/skating2", "skates/skating3")

        private fun createSkater(skater: IceSkatingScript): SkateSoundHelper {
            return SkateSoundHelper(skater.arena)
        }
    }
}
