package animal

import app.arena.ActivityResult
import app.arena.ArenaLevel
import actor.command.ZTransitionCommand
import logging.Log
import app.walk.LevelLookup

/**
 * Moves the animal one level up (3) or down (4) with the level's transition animation, and rejects
 * every activity while it runs.
 */
class TransitionScript(private val direction: Int) : AnimalScript("transition") {
    override fun checkActivity(activityId: String): ActivityResult =
        ActivityResult.REJECT

    override fun execute() {
        check(animal.villageLevel.id != ArenaLevel.LevelId.UNDEFINED_ID) {
            "Check failed."
        }

        when (direction) {
            3 -> {
                if (animal.villageLevel.id == LevelLookup.AreaType.BACKYARD) {
                    Log.putString("animal", animal.toString())
                    Log.putString("animal.name", animal.name)
                    error("up from backyard")
                }
                // The up level is required with !! here, while the down branch gives a message
                // naming the level and animal.
                val up = animal.requireLevel(3)
                val animation = animal.villageLevel.primaryAnim ?: error("Required value was null.")
                queueScript(ZTransitionCommand(animation.animName, "motion", up!!.depth, animation.isLoop))
                // The level id changes only after the transition animation has played.
                addCallback {
                    animal.levelId = up.id
                }
            }
            4 -> {
                val down = animal.requireLevel(4) ?: throw IllegalStateException("down level is null, levelId=" + animal.currentLevelId + ", animal=" + animal.name)
                val animation = animal.villageLevel.secondaryAnim ?: error("Required value was null.")
                queueScript(ZTransitionCommand(animation.animName, "motion", down.depth, animation.isLoop))
                addCallback {
                    animal.levelId = down.id
                }
            }
            else -> error("Unexpected direction=" + direction)
        }
        startScript()
    }
}
