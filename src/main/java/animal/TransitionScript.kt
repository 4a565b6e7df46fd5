/*
 * Moves an animal one level at a time. Direction 3 uses requireLevel(3) with the current level's
 * primary animation, and direction 4 uses requireLevel(4) with its secondary one. Each queues a
 * ZTransitionCommand sized by the destination level, then a callback that sets the new levelId, so
 * the id changes only after the motion. All activities are rejected meanwhile.
 */
package animal

import app.arena.ActivityResult
import app.arena.ArenaLevel
import actor.command.ZTransitionCommand
import logging.Log
import app.walk.LevelLookup

class TransitionScript(private val direction: Int) : AnimalScript("transition") {
    override fun checkActivity(activityId: String): ActivityResult =
        ActivityResult.REJECT

    override fun onStart() {
        super.onStart()
        check(animal.villageLevel.levelId != ArenaLevel.LevelId.UNDEFINED_ID) {
            "Check failed."
        }

        // Any direction other than 3 or 4 throws, and direction 3 on BACKYARD is refused with
        // logging before anything is queued.
        when (direction) {
            3 -> {
                if (animal.villageLevel.levelId == LevelLookup.AreaType.BACKYARD) {
                    Log.putString("animal", animal.toString())
                    Log.putString("animal.name", animal.name)
                    error("up from backyard")
                }
                val up = animal.requireLevel(3)
                val animation = animal.villageLevel.primaryAnim ?: error("Required value was null.")
                add(ZTransitionCommand(animation.animName, "motion", up!!.size, animation.isLoop))
                addCallback {
                    animal.levelId = up.levelId
                }
            }
            4 -> {
                val down = animal.requireLevel(4) ?: throw IllegalStateException("down level is null, levelId=" + animal.levelId + ", animal=" + animal.name)
                val animation = animal.villageLevel.secondaryAnim ?: error("Required value was null.")
                add(ZTransitionCommand(animation.animName, "motion", down.size, animation.isLoop))
                addCallback {
                    animal.levelId = down.levelId
                }
            }
            else -> error("Unexpected direction=" + direction)
        }
        // Starts only once the command and callback are queued.
        startScript()
    }
}
