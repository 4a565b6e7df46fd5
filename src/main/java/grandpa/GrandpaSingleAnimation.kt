/*
 * Plays one given animation on grandpa, either a set number of times or as one looping entry. The
 * sleigh idle animation also switches on random forward head turns with longer delays between
 * them.
 */
package grandpa

import app.command.PlayAnimationCommand
import app.village.human.HumanAnims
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

    /** How many times the animation plays before the scene goes on; 0 loops it until the scene is ended. */
    private var repeatCount = 0

    /**
     * Takes effect only if called before buildSequence reads repeatCount.
     */
    fun setRepeatCount(count: Int) {
        repeatCount = count
    }

    override fun buildSequence() {
        if (repeatCount > 0) {
            // A count of 3 queues the list [animation, animation, animation].
            add(PlayAnimationCommand(List(repeatCount) { animation }, true, false))
        } else add(
            PlayAnimationCommand(
                listOf(animation),
                false,
                true
            )
        )
        if (animation == idleAnimations[0]) {
            human.setHeadVariation(VillageHuman.HeadMode.RANDOM_FORWARD)
        }
        resetActor()
    }

    /**
     * For the sleigh idle, headTurns[1] and "head" wait a random 7 to 14 and any other head
     * animation waits 1. Other animations use the base delay.
     */
    override fun randomHeadDelay(headAnim: String): Float {
        if (animation == idleAnimations[0]) {
            return when (headAnim) {
                HumanAnims.headTurns[1], "head" -> Random.range(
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
