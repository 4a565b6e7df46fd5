/*
 * Scripts one dragonfly's pass across the view. onStart activates and recolors the actor and
 * places it beside the viewport at a random height and depth. It then queues commands. With even
 * odds these begin with a trail pass that plays twice and a named stop animation. They always end
 * with a final trail pass and a GoneCommand. Each TrailAnimation moves the actor along its
 * direction on every update, and finishing the script disposes the actor.
 */
package village.dragonfly

import actor.command.GoneCommand
import app.command.PlayAnimationCommand
import app.command.NamedAnimationCommand
import util.Bounds
import util.DirectionUtils
import kotlin.random.Random
import random.RandomUtil
import rs.lib.mp.spine.SpineTrackEntry
import time.units.AnimationNames

class DragonflyFlight : DragonflyBase() {
    private var trailSpeed = 0.2f
    private var initialTrailSpeed = 0.2f

    override fun doFinish() {
        dragonfly.dispose()
    }

    override fun onStart() {
        dragonfly.name = "dragonfly"
        dragonfly.activate()
        dragonfly.randomizeColor()

        val dersp = villageArena.landscape.landscapeView
        val land = villageArena.getActorFactory().homeArea
        // Depth is drawn from the last 400 units of the home area: for a size of 1000, worldZ
        // falls in 600..1000.
        val flightStart = land.size - 400
        dragonfly.worldY = -100 - Random.nextFloat() * 100
        dragonfly.worldZ = (flightStart + Random.nextFloat() * 400).toFloat()
        dragonfly.direction = if (Random.nextBoolean()) 1 else 2
        // The start is shifted up to 200 units against the travel sign, so dragonflies do not all
        // enter at the same x.
        dragonfly.worldX = arenaActor.getOffViewportWorldX() - DirectionUtils.sign(dragonfly.direction) * 200f * Random.nextFloat()
        val flySpeed = RandomUtil.nextFloat(flyRange.min, flyRange.max)
        if (Random.nextFloat() < .5f) {
            val trailStart = TrailAnimation(flySpeed)
            // When the first pass starts, the actor is re-placed using that pass's track duration,
            // through updateFlightPosition.
            trailStart.setOnStart { t -> updateFlightPosition(flySpeed, t) }
            // A repeatCount of one makes this pass play twice before the stop animation is queued
            // to play.
            trailStart.repeatCount = 1
            add(trailStart)
            val trailEnd = NamedAnimationCommand(RandomUtil.pick(trailStopNames) as String)
            trailEnd.onFinish.add { _: Any? -> resetTrailSpeed() }
            add(trailEnd)
        }
        add(TrailAnimation(flySpeed))
        add(GoneCommand())
    }

    private fun resetTrailSpeed() {
        trailSpeed = 0.2f
    }

    inner class TrailAnimation (private val speed : Float) : PlayAnimationCommand(RandomUtil.pick(trailFlyNames) as String) {

        /** Passes played after the first one before the command finishes. */
        var repeatCount = 0

        init {
            setTrackIndex(0)
        }

        override fun start() {
            super.start()
            trailSpeed = 1f
        }

        /** Flies along the dragonfly's direction at [speed] per millisecond while the pass plays. */
        override fun update(f: Float) {
            // If f is in seconds, speed .25 with f = .016 moves the actor .25 * .016 * 1000 = 4
            // units in this update.
            dragonfly.worldX += DirectionUtils.sign(dragonfly.direction) * speed * f * 1000
            val entry = track
            // Rewinding a completed entry replays the pass inside the same command. Each rewind
            // uses up one repeat, and once none remain the base update can finish the command.
            if (repeatCount > 0 && entry != null && entry.isComplete) {
                repeatCount--
                entry.trackTime = 0f
            }
            super.update(f)
        }
    }

    private fun updateFlightPosition(speed: Float, t: SpineTrackEntry) {
        // This is the distance covered during one track play: speed .25 over a 2 s track gives 500
        // units. The start is pulled back by that distance against the travel sign and pushed
        // forward by 50..150 units of jitter.
        val flyingTimeShimmed = speed * (t.trackDuration * 1000)
        dragonfly.worldX = arenaActor.getOffViewportWorldX() + (50 + 100 * Random.nextFloat() - flyingTimeShimmed) * DirectionUtils.sign(dragonfly.direction)
    }

    override fun doTick(dt: Long) {
    }


    companion object {
        private val flyRange = Bounds(.22f,.29f)

        private val trailStopNames : Array<String> = AnimationNames.buildNames("trail_stop_", 4, 1)
        private val trailFlyNames : Array<String> = AnimationNames.buildNames("trail_fly_", 2, 1)
    }
}
