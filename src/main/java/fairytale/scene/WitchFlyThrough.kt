package fairytale.scene

import actor.command.GoneCommand
import app.arena.ScriptArenaActor
import app.command.FlyCommand
import app.ids.Random
import geometry.Vector3
import util.DirectionUtils
import util.Interpolator
import kotlin.math.sin

/**
 * Fly-through for [WitchActor].
 *
 * Places the actor off-screen at a random depth and height, picks a random flight direction
 * with a slight random tilt, flies it across using [FlyCommand] and then adds a [GoneCommand].
 */
class WitchFlyThrough : ScriptArenaActor("witch_fly_through") {
    init {
        commandFactory.setEnabled(false)
    }

    override fun beforeStart() {
        resetActor()
        val projector = actor.requireProjector()
        // Depth and height reuse the YagaFlyThrough bounds, so changing those also moves this
        // flight.
        actor.worldZ = YagaFlyThrough.zRange.random()
        val floorY = YagaFlyThrough.yRange.random()
        // The random floor height is projected at the chosen depth, so worldZ must be set before
        // this line.
        actor.worldY = projector.toScreenY(floorY, actor.worldZ)
        actor.direction = DirectionUtils.randomDirection()
        // The start X is off the viewport on the side given by the direction's dx, so the actor
        // enters from out of view.
        actor.worldX = arenaActor.getOffViewportWorldX()

        val flyCmd = WitchFlyEffect()
        // The tilt is the sine of an angle between -2 and 2 degrees, at most about 0.035, so the
        // flight stays nearly level.
        val yOffset = sin(Interpolator.toRadians(Random.range(-2f, 2f))).toFloat()
        val dir = Vector3(DirectionUtils.sign(actor.direction), yOffset, 0f).normalize()
        flyCmd.setDirection(dir)
        add(flyCmd)
        // GoneCommand is queued after the flight so the actor is removed once it has crossed.
        add(GoneCommand())
    }

    companion object {
        private class WitchFlyEffect : FlyCommand(0.5f) {
            override fun getDefaultAnimationName(): String {
                return WitchActor.flyAnimations.pick()
            }
        }
    }
}
