package fairytale.scene

import actor.command.GoneCommand
import app.arena.ScriptArenaActor
import app.command.FlyCommand
import app.ids.Random
import geometry.Vector3
import util.Bounds
import util.DirectionUtils
import util.Interpolator
import kotlin.math.sin

/**
 * Fly-through for [BabaYagaActor].
 *
 * Places the actor off-screen at a random depth and height, picks a random flight direction
 * with a slight random tilt, flies it across using [FlyCommand] and then adds a [GoneCommand].
 */
class YagaFlyThrough : ScriptArenaActor("yaga_fly_through") {
    init {
        commandFactory.setEnabled(false)
    }

    override fun beforeStart() {
        resetActor()
        val projector = actor.requireProjector()
        // worldZ is set first because the projection of the start height below depends on it.
        actor.worldZ = zRange.random()
        val startY = yRange.random()
        actor.worldY = projector.toScreenY(startY, actor.worldZ)
        actor.direction = DirectionUtils.randomDirection()
        actor.worldX = arenaActor.getOffViewportWorldX()

        val flyCmd = YagaFlyEffect()
        // Sine of a random -2 to 2 degree angle gives a small vertical component of at most about
        // 0.035.
        val yOffset = sin(Interpolator.toRadians(Random.range(-2f, 2f))).toFloat()
        val dir = Vector3(DirectionUtils.sign(actor.direction), yOffset, 0f).normalize()
        flyCmd.setDirection(dir)
        add(flyCmd)
        // Removal is queued after the fly command, so it runs only once the flight ends.
        add(GoneCommand())
    }

    companion object {
        /**
         * These bounds are shared with WitchFlyThrough; changing them changes both flights.
         */
        val yRange = Bounds(1050f, 1300f)
        val zRange = Bounds(1221f, 3000f)

        private class YagaFlyEffect : FlyCommand(0.5f) {
            override fun getDefaultAnimationName(): String {
                return Random.pick(BabaYagaActor.flyFrameNames)
            }
        }
    }
}
