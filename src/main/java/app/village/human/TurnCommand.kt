package app.village.human

import app.arena.DirectionUtil
import app.command.Command
import util.DirectionUtils
import landscape.spine.AnimationParams

/**
 * Direction 0 means turn to the opposite of the current direction; only 0, 1 and 2 are allowed.
 */
class TurnCommand(private val targetDirection: Int = 0) : Command() {
    override val labelP: String = "turn(${DirectionUtils.directionName(targetDirection)})"

    init {
        require(listOf(1, 2, 0).contains(targetDirection))
    }

    val human: VillageHuman
        get() = actor as VillageHuman

    override fun start() {
        val d = targetDirection.takeIf { it != 0 } ?: DirectionUtils.flip(actor.direction)
        // Already facing the wanted way, the command ends at once.
        if (d == actor.direction) {
            finish()
            return
        }
        val gaitInfo = human.gaitOverride
        val flipAnimationName = gaitInfo?.flipAnimationName
        if (flipAnimationName != null) {
            val entry = owner.spineState.setAnimation(0, AnimationParams(flipAnimationName, false))
            // If the animation cannot be set, the entry is null and the command never finishes.
            entry?.runOnComplete {
                // Direction and pose change on the renderer's next post, after the flip animation
                // completes.
                human.requireStage().getRenderer().post {
                    actor.direction = DirectionUtils.flip(actor.direction)
                    human.refreshPose()
                    finish()
                }
            }
            return
        }
        human.flipThenRun(true, "walk/0") {
            human.requireStage().getRenderer().post {
                human.setStandingPose(DirectionUtil.directionToAngle(actor.direction))
                finish()
            }
        }
    }
}
