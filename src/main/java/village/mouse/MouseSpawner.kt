/*
 * Spawns mice into the village arena. On attach, unless a debug flag forbids it, it arms a random
 * countdown and with a 1% chance places a mouse at once; it always subscribes tick to the engine
 * clock, and onDetach unsubscribes it. When the countdown runs out it re-arms and spawns a mouse
 * whose session starts at a target from createHoleEvent.
 */
package village.mouse

import app.arena.ArenaTarget
import app.arena.BaseArena
import app.ids.Random
import debug.DebugFlags
import util.DirectionUtils
import app.landscape2.LandscapePart
import village.VillageLandscape
import levels.VillageLevelRegistry

class MouseSpawner: LandscapePart() {
    private var remainingTime: Long = 0

    val landscape8: BaseArena
        get() {
            return (landscape as VillageLandscape).arena2
        }

    val spawnInterval: Float
        get() = 0.01f

    val levelMap: VillageLevelRegistry
        get() = landscape8.getActorFactory() as VillageLevelRegistry

    /**
     * A depth near the far area's size, from size - 10 to size + 50, used as the z of spawn
     * targets.
     */
    val startX: Float
        get() {
            val levelInfo = levelMap.farArea
            return levelInfo.size + Random.range(-10f, 50f)
        }

    override fun onAttach() {
        if (!DebugFlags.spawnSuppressed && !DebugFlags.disableMice && !DebugFlags.disableHoles) {
            resetTimer()
            if (kotlin.random.Random.nextFloat() < spawnInterval) {
                Mouse(this).also {
                    val target = ArenaTarget()
                    target.setDirection2(DirectionUtils.randomDirection())
                    target.z = startX
                    target.x = landscape8.getVisibleRange(target.z).center()
                    it.runScriptLoaded(MouseSession(target))
                }
            }
        }

        context.engine.clock.onTick.add(::tick)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(::tick)
    }

    private fun resetTimer() {
        // delay until the next mouse in milliseconds, shortened by the speed factor
        remainingTime = (kotlin.random.Random.nextFloat() * 0.5f / spawnInterval * 60000L / DebugFlags.timeSpeed).toLong()
    }

    private fun tick(timeDelta: Long) {
        // A zero countdown means no timer is armed, as when debug flags skipped resetTimer, so no
        // mice spawn.
        if (remainingTime == 0L) return

        remainingTime -= timeDelta
        if (remainingTime <= 0L) {
            remainingTime = 0L
            resetTimer()
            Mouse(this).runScriptLoaded(MouseSession(createHoleEvent()))
        }
    }

    fun createHoleEvent(): ArenaTarget {
        val xZ = startX
        return Random.pickWeighted(
            0.5f to ArenaTarget.ArenaTargetFlagged(),
            0.5f to MouseHole(MouseHole.HoleDirection.ENTER, landscape8.getVisibleRange(xZ).center())
        ).apply {
            setDirection2(if (usesZ()) DirectionUtils.randomDirection() else {
                DirectionUtils.fromX(-x)
            })
            z = xZ
        }
    }

    companion object
}
