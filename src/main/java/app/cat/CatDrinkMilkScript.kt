/*
 * Drinking at the milk bowl. On start the script claims the bowl by setting its flag and moves the
 * actor to the bowl's depth. Each idle tick either ends the script, when the bowl is unfilled or
 * its fill level is used up, or queues a random drink loop that drains the bowl while it plays. On
 * finish the script releases the flag and records the last milk time.
 */
package app.cat

import app.arena.EndAction
import app.command.PlayAnimationCommand
import time.units.AnimationNames
import kotlin.random.Random
import time.Clock
import debug.DebugFlags
import village.MilkBowl

class CatDrinkMilkScript : CatScript("CatDrinkMilk") {
    private val drinkDuration = 10
    private val milkState get() = villageArena.touchHandler

    companion object {
        private val DRINK_ANIMATIONS = AnimationNames.buildNames("scene/drink_milk/loop", 3, 1)
    }


    override fun onIdle() {
        // An unfilled bowl gets only the start/end/look sequence queued in onStart, so the script
        // ends here.
        if (!milkState.isFilled) {
            add(EndAction())
            return
        }

        if (milkState.fillLevel <= 0) {
            addPlay("scene/drink_milk/end")
            add(EndAction())
            return
        }

        // Every loop except index 1 drains the bowl.
        val k = Random.nextInt(DRINK_ANIMATIONS.size)
        val smiling = k != 1
        add(DrinkMilkTrack(DRINK_ANIMATIONS[k], smiling))
    }

    inner class DrinkMilkTrack(name: String, private val smiling: Boolean) : PlayAnimationCommand(name) {

        override fun update(dt: Float) {
            super.update(dt)
            if (smiling) {
                // drain the bowl in proportion to the played share of the track
                val trackEntry = checkNotNull(script.arenaActor.trackAt(0))
                // At timeSpeed 1, one whole play of the track subtracts 1/drinkDuration = 0.1 from
                // fillLevel.
                val f = dt * DebugFlags.timeSpeed / trackEntry.trackDuration
                milkState.fillLevel -= f / drinkDuration
            }
        }
    }

    override fun doFinish() {
        actor.worldZ = pathFinder.getNode(2).position.values[1] + MilkBowl.zOffset()
        villageArena.touchHandler.isFlagged = false
        villageArena.cat.setLastMilkTime(Clock.now())
    }

    override fun onStart() {
        // Throws if another script already holds the bowl; doFinish clears the flag again.
        check(!milkState.isFlagged)
        milkState.isFlagged = true
        actor.worldZ = pathFinder.getNode(2).position.values[1] + MilkBowl.zOffset()
        spineObject.state.setEmptyAnimations(0f)

        if (!milkState.isFilled) {
            addPlay("scene/drink_milk/start")
            addPlay("scene/drink_milk/end")

            addPlay(if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
        } else {
            addPlay("scene/drink_milk/start")
        }
    }
}
