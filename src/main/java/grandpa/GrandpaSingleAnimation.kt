package grandpa

import app.command.PlayAnimationCommand
import head.HeadAnimations
import app.village.human.VillageHuman
import app.ids.Random

class GrandpaSingleAnimation(
    private val animation: String,
) : ActorSceneBase("grandpa_single_animation") {
    private val idleAnimations = arrayOf(
        "sleigh/idle",
    )

    override fun onEnd() {
        arenaActor.releaseResources()
    }

    override fun buildSequence() {
        addCommand(
            PlayAnimationCommand(
                animation,
                false,
                true
            )
        )
        // The random forward look applies only to the sleigh idle animation.
        if (animation == idleAnimations[0]) {
            human.look(VillageHuman.LookMode.RANDOM_FORWARD)
        }
        resetActor()
    }

    override fun randomHeadDelay(headAnim: String): Float {
        if (animation == idleAnimations[0]) {
            return when (headAnim) {
                // During the sleigh idle, this head animation and "head" wait 7 to 14 between
                // plays; any other head animation waits 1.
                HeadAnimations.animations[1], "head" -> Random.range(
                    7f,
                    14f
                )

                else -> 1f
            }
        }
        return super.randomHeadDelay(headAnim)
    }

    companion object
}
