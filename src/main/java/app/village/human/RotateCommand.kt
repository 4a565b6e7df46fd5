/*
 * Turns the human from its current angle to `angle` in 45-degree steps. It queues RotateAnimation
 * commands, each playing one rotation clip from the rig's prefix folder, then runs them through
 * startScript. doFinish sets the stand pose at `angle`. onStart picks one of three plans: a single
 * 180 flip when both angles are multiples of 180; a flip with 45-degree steps around it when the
 * rig lacks full rotation and the turn crosses sides or ends straight; or a chain of 45-degree
 * steps the shorter way round.
 */
package app.village.human

import app.arena.DirectionUtil
import app.arena.ScriptArenaActor
import app.command.Command
import util.DirectionUtils
import kotlin.math.absoluteValue
import landscape.spine.ActorInfo
import landscape.spine.AnimationParams
import rs.core.p
import rs.core.severe

class RotateCommand(private val angle: Int) : ScriptArenaActor("rotate") {
    /**
     * Plays its clip on track 0 and finishes when the clip completes, or at once when no track
     * entry is returned.
     */
    inner class RotateAnimation(private val animName: String, private val angle: Int) : Command() {
        private var looping = false
        override val name: String
            get() = "rotate"

        override fun start() {
            val entry = script.tracker.playAnimation(0, AnimationParams(animName, looping))
            if (entry != null) {
                entry.runOnComplete {
                    finish()
                }
            } else {
                finish()
            }
        }

        fun setLooping(value: Boolean) {
            looping = value
        }
    }

    private var turnDirection = 0
    val human: VillageHuman
        get() = arenaActor as VillageHuman
    private val rigInfo: ActorInfo
        get() = arenaActor.gaitOverride ?: error("Required value was null.")
    private val rigDefinition: ActorInfo.RigDefinition
        get() = rigInfo.definition ?: error("Required value was null.")

    override fun doFinish() {
        p("rotation.doFinish(), angle=" + angle)
        human.setStand(angle)
    }

    override fun onStart() {
        val a = human.currentAngle
        // Folds negative angles into 0..359, e.g. -90 becomes 270; this holds for inputs down to
        // -360.
        val b = (a + 360) % 360
        val b1 = (angle + 360) % 360
        require(b >= 0)
        require(b1 >= 0)
        require(angle % 45 == 0)
        require(a % 45 == 0)
        if (b == b1) {
            startScript()
            return
        }
        p("CommandHumanRotate from $b to $b1")
        // Example: 0 to 180 needs only the 180 clip and its direction flip.
        if (b % 180 == 0 && b1 % 180 == 0) {
            playRotation180()
            startScript()
            return
        }
        // Without direct rotation animations, turn through a 180 flip
        if (!rigDefinition.hasFullRotation &&
            (DirectionUtil.facingSide(b) != DirectionUtil.facingSide(b1) || DirectionUtil.isStraight(b1))
        ) {
            // c1 is 0 or 180, the straight angle toward which the step turns. For example, 45
            // gives c 90, so c1 is 0. Stepping 45 to 0, flipping to 180, then stepping to 135
            // reaches a b1 of 135.
            val c = (b + 45) % 360
            val c1 = c / 180 * 180
            if (b != c1) {
                playRotationStep(b, c1)
            }
            playRotation180()
            val d = (c1 + 180) % 360
            // The final step is added only for diagonal targets, and it must be exactly 45
            // degrees.
            if (d != b1 && b1 % 90 != 0) {
                check(DirectionUtil.angleBetween(d, b1).absoluteValue == 45)
                playRotationStep(d, b1)
            }
            startScript()
            return
        }
        var current = b
        var turn = turnDirection
        // With turnDirection at 0, the shorter way is chosen. For example, 315 to 45 has b > b1
        // and a gap of 270 > 180, so turn is 1 and the steps go 315→0→45.
        if (turn == 0) {
            turn = if (b < b1 && b1 - b < 180 || b > b1 && b - b1 > 180)
                1 else -1
        }
        // At most 10 steps are queued; the loop stops as soon as a step lands on b1.
        for (i in 1..10) {
            val d = (turn * 45 + current + 360) % 360
            playRotationStep(current, d)
            if (d == b1) {
                break
            }
            current = d
        }
        startScript()
    }

    private fun playRotation180() {
        val animName = rigInfo.prefix + "/rotation/180"
        val actor = RotateAnimation(animName, angle)
        add(actor)
        // Queued after the 180 clip, so the actor's direction flips only once that clip has
        // played.
        addCallback {
            arenaActor.direction = DirectionUtils.opposite(arenaActor.direction)
        }
    }

    private fun playRotationStep(a: Int, b: Int) {
        require(a >= 0)
        require(b >= 0)
        require(a % 45 == 0)
        require(b % 45 == 0)
        val n = getRotationAnimName(
            a,
            b
        )
        val animName0 = n.first
        val lr = n.second
        // Both ends of a step can map to 0, e.g. 0 and 180; that case is logged, but the clip is
        // still queued.
        if (animName0 == "0") {
            severe("unexptected angle")
        }
        val animName = rigInfo.prefix + "/rotation/" + animName0
        val actor = RotateAnimation(animName, b)
        actor.setLooping(lr)
        add(actor)
    }

    private fun getRotationAnimName(a: Int, b: Int): Pair<String, Boolean> {
        // Folds an angle into -90..90. For example, 135 gives 135 then 45, and 225 gives -135 then
        // -45.
        val a1 = normalizeSignedAngle((a + 180) % 360 - 180)
        val b1 = normalizeSignedAngle((b + 180) % 360 - 180)
        // On the non-negative side, the clip is named by the larger angle, with the flag true when
        // turning down. So 0→45 gives ("45", false) and 45→0 gives ("45", true). The negative side
        // uses "from_" names, e.g. 0→315 gives ("from_45", false).
        return if (a1 >= 0 && b1 >= 0) {
            if (b1 > a1) {
                b1.toString() to false
            } else {
                a1.toString() to true
            }
        } else if (a1 > 0 || b1 > 0) {
            error("e")
        } else {
            if (b1 < a1) {
                "from_${-b1}" to false
            } else {
                "from_${-a1}" to true
            }
        }
    }

    private fun normalizeSignedAngle(a: Int) = when {
        a < -90 -> a.absoluteValue - 180
        a > 90 -> 180 - a.absoluteValue
        else -> a
    }
}
