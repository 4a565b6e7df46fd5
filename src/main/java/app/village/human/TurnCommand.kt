/*
 * Turns the human to face a given direction, or its opposite when the direction is 0, and finishes
 * at once if it already faces that way. A gait override with a flip animation plays that clip on
 * track 0. When the clip completes, it posts the direction flip, pose reset and finish to the
 * human's thread controller; if no entry is returned, it flips immediately. Without a flip clip,
 * flipThenRun with "walk/0" is used, followed by a stand pose.
 */
package app.village.human

import app.arena.DirectionUtil
import app.command.Command
import util.DirectionUtils
import landscape.spine.AnimationParams

class TurnCommand(private val targetDirection: Int = 0) : Command() {
    override val name: String = "turn(${DirectionUtils.toName(targetDirection)})"

    init {
        // Only 0, 1 or 2 are accepted; anything else throws IllegalArgumentException at
        // construction.
        require(listOf(1, 2, 0).contains(targetDirection))
    }

    val human: VillageHuman
        get() = script.arenaActor as VillageHuman

    override fun start() {
        val d = targetDirection.takeIf { it != 0 } ?: DirectionUtils.opposite(human.direction)
        if (d == human.direction) {
            finish()
            return
        }
        val gaitInfo = human.gaitOverride
        val flipAnimationName = gaitInfo?.flipAnimationName
        if (flipAnimationName != null) {
            val entry = script.tracker.playAnimation(0, AnimationParams(flipAnimationName, false))
            // If the animation cannot be set, the entry is null and the turn is made at once.
            if (entry == null) {
                human.direction = DirectionUtils.opposite(human.direction)
                human.resetPose()
                finish()
                return
            }
            entry.runOnComplete {
                // The flip and finish run through the human's thread controller rather than
                // directly in the completion callback.
                human.threadController.post {
                    human.direction = DirectionUtils.opposite(human.direction)
                    human.resetPose()
                    finish()
                }
            }
            return
        }
        // This fallback stands the human at the angle of its direction once the flip has run.
        human.flipThenRun(true, "walk/0") {
            human.threadController.post {
                human.setStand(DirectionUtil.directionToAngle(human.direction))
                finish()
            }
        }
    }
}
