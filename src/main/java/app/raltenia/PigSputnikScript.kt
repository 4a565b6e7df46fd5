/*
 * Shows a satellite crossing the sky. onStart loads the lazily created SatelliteActor, runs
 * SputnikSpawnScript on it once loaded, and adds a command for that script. The spawn script
 * places the actor off the viewport at a random depth and height, flies it across at a small
 * random slope with a random loop animation, then removes it with GoneCommand.
 */
package app.raltenia

import actor.command.GoneCommand
import animal.AnimalScript
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import app.command.FlyCommand
import app.command.ScriptCommand
import geometry.Vector3
import util.Bounds
import util.DirectionUtils
import util.Interpolator
import app.ids.Random
import kotlin.math.sin

class PigSputnikScript: AnimalScript("pig_sputnik") {
    val satellite: SatelliteActor by lazy { createActor() }

    companion object SputnikSizes {
        private val smallSize = Bounds(1150f)
        private val largeSize = Bounds(8000f)
        val largeSize1: Bounds
            get() = largeSize
        val smallSize1: Bounds
            get() = smallSize
    }

    private fun createActor() = SatelliteActor(villageArena)

    override fun onDispose() {
        satellite.dispose()
    }

    override fun onStart() {
        val spawnScript = SputnikSpawnScript()
        add(ActorTaskWrapper(satellite.loadAsync { satellite.runScript(spawnScript) }))
        add(ScriptCommand(spawnScript))
        startScript()
    }

    inner class SputnikSpawnScript: ScriptArenaActor("sputnik") {
        override fun onStart() {
            satellite.activate()
            satellite.direction = DirectionUtils.randomDirection()
            actorContainer.addChild(satellite)
            val projector = arenaActor.requireProjector()
            // Depth comes from largeSize and height from smallSize, and the height is converted to
            // world Y at the actor's depth.
            satellite.worldZ = largeSize1.random()
            val h = smallSize1.random()
            val projectedH = projector.toWorldY(h, arenaActor.worldZ)
            arenaActor.worldY = projectedH
            // Starting on the side opposite the direction makes the flight head across the view.
            arenaActor.worldX = arenaActor.getOffViewportWorldX(DirectionUtils.opposite(arenaActor.direction))
            val randomFactor = Random.range(-2f, 2f)
            // An angle of 2 gives a sine near 0.035, so the direction before normalizing is (±1,
            // 0.035, 0), a slope of about 2 degrees.
            val randomFactor2 = sin(Interpolator.toRadians(randomFactor))
            val task = object : FlyCommand(0.2f) {
                override fun getDefaultAnimationName(): String {
                    return SatelliteActor.loopNames.random()
                }
            }
            task.setDirection(Vector3(DirectionUtils.sign(arenaActor.direction), randomFactor2, 0f).normalize())
            add(task)
            add(GoneCommand())
        }
    }
}
