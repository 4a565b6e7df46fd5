/*
 * Command that turns an animal to face direction 1 or 2. It plays a non-looping turn animation on
 * track 0 and flips the animal's direction once that track completes. If the animal already faces
 * the target it finishes at once. setInPlace chooses "turn_in_place" over "turn" and must be
 * called before start to matter. Every finish clears isStanding.
 */
package animal

import app.command.Command
import logging.Log
import util.DirectionUtils

class TurnActivity(private val direction: Int) : Command() {
    private var inPlace = false
    val animal: Animal get() = script.arenaActor as Animal

    private fun turnName() = if (inPlace) "turn_in_place" else "turn"
    private val label = "turn(${DirectionUtils.toName(direction)})"

    init {
        // Any other direction throws IllegalArgumentException at construction.
        require(direction in listOf(1, 2))
    }

    override fun start() {
        animal.isVisible = true
        if (direction != animal.direction) {
            var animationName = "${animal.gaitName}/${turnName()}"
            // Falls back to the walk gait when this gait has no turn animation
            if (!animal.spine.state.hasAnimation(animationName)) {
                // The name is built again because gaitName is read anew after the activity changes
                // to walk.
                animal.activity = "walk"
                animationName = "${animal.gaitName}/${turnName()}"
            }
            animal.playAnimation(track = 0, name = animationName, loop = false)
        } else {
            finish()
        }
    }

    override fun update(delta: Float) {
        val track = animal.trackAt(0)
        // An empty track logs an error and finishes without changing direction.
        if (track == null) {
            Log.error(IllegalStateException("Animation missing on track, actor.name=${animal.name}, animationName=${turnName()}"))
            finish()
            return
        }
        if (track.isComplete) {
            // Start only plays the turn when the current direction differs from the target, and
            // both lie in 1 or 2. Flipping to the opposite therefore lands on the target.
            animal.direction = DirectionUtils.opposite(animal.direction)
            finish()
        }
    }

    fun setInPlace(inPlace: Boolean) {
        this.inPlace = inPlace
    }

    override fun finish() {
        animal.isStanding = false
        super.finish()
    }

    override val name: String get() = label
}
