/*
 * A walk scene that either plays a short start animation and ends, or keeps running through idle
 * turns. Each idle turn runs one weighted random child scene for eating or play. Winter limits the
 * choice to the treat and the ball.
 */
package village.dog

import app.arena.ActivityResult
import app.random.RandomHolder
import kotlin.random.Random
import village.dog.eat.DogEatSubScene
import village.dog.play.DogPlayBallScene
import village.dog.play.DogPlayStickScene
import village.dog.play.DogPlayToyScene

class DogWalkScene : DogBehavior() {
    /**
     * Chance of ending the scene after each idle turn.
     */
    private var idleChance = 0.5f
    override fun checkActivity(activityId: String): ActivityResult {
        // Every activity id passes.
        return ActivityResult.PASS
    }
    override fun onIdle() {
        // Weight and action pairs are handed to RandomHolder.runWeighted. In winter only the treat
        // (0.7) and ball (0.5) entries remain.
        val choices = mutableListOf(
            0.7f to { launchDogTreat(this) },
            0.5f to { launchDogBall(this) }
        )
        // Outdoor games are skipped in winter.
        if (getLandscapeContext().getSeasonId() != "winter") {
            choices.addAll(arrayOf(0.5f to { launchDogStick(this) }, 0.2f to { launchDogToy(this) }))
        }
        RandomHolder.runWeighted(*choices.toTypedArray())

        if (Random.nextFloat() < idleChance) {
            endActivity()
        }
    }

    override fun onStart() {
        // Half of starts play the walk start and end at once. Otherwise the scene stays active.
        if (Random.nextFloat() < 0.5f) {
            playWalkStart()
            endActivity()
        }
    }

    private fun launchDogTreat(scene: DogWalkScene) {
        scene.runChild(DogEatSubScene())
    }

    private fun launchDogBall(scene: DogWalkScene) {
        scene.runChild(DogPlayBallScene())
    }

    private fun launchDogStick(scene: DogWalkScene) {
        scene.runChild(DogPlayStickScene())
    }

    private fun launchDogToy(scene: DogWalkScene) {
        scene.runChild(DogPlayToyScene())
    }

    private fun playWalkStart() {
        playAnimation("walk/start_right")
        // After the start animation, the dog either pees or shakes off, at equal weight.
        RandomHolder.runWeighted(
            0.5f to { playPeeing(this) },
            0.5f to { playShakesOff(this) },
        )
    }

    private fun playPeeing(scene: DogWalkScene) {
        scene.playAnimation("idle/peeing")
    }

    private fun playShakesOff(scene: DogWalkScene) {
        scene.playAnimation("idle/shakes_off")
    }
}
