/*
 * Runs the snow angels scene for grandpa and grandma at spot spotIndex. onInit turns both to the
 * scene direction and parks a separate angels actor there; grandpa's first turn starts that actor
 * and his last turn dissolves it. The two thinking methods alternate on counter parity, each
 * stepping it, and both go through start, idleSteps idle turns, then end. The end turn resets the
 * actor and calls extractAI.
 */
package app.grandma

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ClearCommand
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import geometry.Point2
import grandpa.Grandpa
import grandpa.GrandpaScene2
import grandpa.SnowAngelsActor
import script.Script
import util.DirectionUtils

class SnowAngelsScene(val grandpa: Grandpa, private val grandma: GrandmaActor) : VillageActorBase(grandpa, grandma) {

    val animName = "snow_angels"

    val grandpaActor: SnowAngelsActor
        get() = grandpa.dogBehavior

    private var idleSteps = 1

    private val spotIndex = 54
    private var yOffset = 0f
    private var direction = 1


    /**
     * Resets idleSteps to 1 and picks a new direction. The tasks copy direction when constructed,
     * and onInit applies it to both actors.
     */
    fun randomizeDirection() {
        idleSteps = 1
        direction = DirectionUtils.random()
    }

    override fun onBeforeStart() {
        if (isLandscape) {
            // In landscape the angels actor stays hidden until grandpa's start turn sets it
            // visible.
            grandpaActor.visible = false
        }
    }

    override fun onInit() {
        grandpa.direction = direction
        grandma.direction = direction
        grandpaActor.releaseResources()
        grandpaActor.pseudoZ = 1220f
        grandpaActor.setWorldPositionXZ(soundPlayer.spot(spotIndex).position())
    }

    override fun onThinkingA(ar: ScriptArenaActor) {
        require(ar is GrandpaScene2)
        // Grandpa acts only on odd counter values and onThinkingB only on even ones, and each
        // bumps the counter so the other side goes next. For example, counter 3 runs here and
        // becomes 4 for grandma.
        if (counter % 2 == 0) {
            return
        }
        counter++
        when (halfCounter) {
            0 -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/start")
                // Stops any script already on the angels actor before it starts its own start
                // animation.
                grandpaActor.script?.stop()
                grandpaActor.runScript(object: ScriptArenaActor("snow_angels") {
                    override fun doStart() {
                        grandpaActor.visible = true
                        grandpaActor.direction = DirectionUtils.opposite(direction)
                        playAnimation("start")
                    }
                })
            }

            in 1..idleSteps -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/idle")
            }

            else -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/end")
                // The end callback hands the angels actor to DissolveAngelsScript, then resets
                // grandpa and calls extractAI.
                ar.addCallback {
                    grandpaActor.runScript(DissolveAngelsScript())
                    ar.arenaActor.resetState()
                    ar.extractAI()
                }
            }
        }
    }


    override fun onThinkingB(ar: ScriptArenaActor) {
        require(ar is GrandmaScript)
        if (counter % 2 != 0) {
            return
        }
        counter++
        when (halfCounter) {
            0 -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/start")
            }

            in 1..idleSteps -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/idle")
            }

            else -> {
                ar.addCommand(ClearCommand())
                ar.playAnimation("$animName/end")
                ar.addCallback {
                    ar.arenaActor.resetState()
                    ar.extractAI()
                }
            }
        }
    }

    inner class GrandpaAngelsTask : ArenaTarget(spotIndex) {
        init {
            direction2 = direction
            setOffsets(Point2(0f, yOffset))
            isPinned = true
        }

        override fun createRenderer(): Script {
            return GrandpaAngelsAction(this@SnowAngelsScene)
        }
    }

    inner class GrandmaAngelsTask : ArenaTarget(spotIndex) {
        init {
            // Grandma sits one unit past grandpa's offset at the same spot and direction.
            setOffsets(Point2(0f, yOffset + 1))
            direction2 = direction
            isPinned = true
        }

        override fun createRenderer(): Script {
            return GrandmaAngelsAction(this@SnowAngelsScene)
        }
    }
}
