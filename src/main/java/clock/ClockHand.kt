/*
 * Rotates one clock hand display object of type "hours", "minutes" or "seconds". State changes
 * from the controller's ticker set the angle directly through applyAngle. The controller's
 * per-minute update instead animates minute and second steps: the hand subscribes to the
 * timeline's frame event, sweeps one step over ANIMATION_TIME ms, wobbles for 400 ms, and then
 * unsubscribes. rotation holds the last computed angle in steps; multiplying by the type's factor
 * gives degrees. It is NaN until the first call.
 */
package clock

import kotlin.math.PI
import kotlin.math.sin
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import time.Clock
import time.WeatherState
import util.SystemTime

class ClockHand(
    private val clock: ClockController,
    private val type: String,
    private val dob: DisplayObject
) {
    private var moving = false
    private var motionStartTime = 0L
    private var rotation: Float = Float.NaN
    private val clockListener = object : EventListener<WeatherState> {
        override fun onEvent(value: WeatherState) {
            val p = clock.ticker.localTime
            applyAngle(p)
        }
    }
    private val frameListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            onFrame()
        }
    }

    init {
        clock.ticker.changed.add(clockListener)
        applyAngle(clock.ticker.localTime)
    }

    /**
     * Map.getValue throws NoSuchElementException for a type missing from rotationFactors.
     */
    private fun getFactor(): Float {
        return rotationFactors.getValue(type).toFloat()
    }

    private fun computeAngle(time: Long): Float {
        if (type == "hours") {
            return Clock.hoursAngle(time)
        } else if (type == "minutes") {
            // Minute and second angles are truncated to whole steps, while the hour angle keeps
            // its fraction.
            return Clock.minutesAngle(time).toInt().toFloat()
        } else if (type == "seconds") {
            return Clock.secondsAngle(time).toInt().toFloat()
        }
        return 0f
    }

    private fun applyAngle(time: Long) {
        val angle = computeAngle(time)
        // Skips redundant setRotation calls. While rotation is NaN the comparison fails anyway, so
        // the first call always applies.
        if (!rotation.isNaN() && angle == rotation) return
        rotation = angle
        // Degrees are angle * factor, e.g. minute step 15 * 6 = 90°, which is passed as π/2
        // radians.
        dob.setRotation(( angle * getFactor() * Math.PI/180).toFloat())
    }

    private fun startMotion() {
        // Guards against adding frameListener twice.
        if (moving) {
            severe("ClockHandle.startMotion(), alread running")
            return
        }
        moving = true
        motionStartTime = SystemTime.millis()
        clock.timeline.frameEvent.add(frameListener)
    }

    // Moves the hand one step forward, then lets it swing around the new position
    private fun onFrame() {
        val elapsed = SystemTime.millis() - motionStartTime
        if (elapsed > ANIMATION_TIME) {
            val time = elapsed - ANIMATION_TIME
            val r = rotation * getFactor()
            val max = 400
            val progress = time.toFloat() / max
            // sin(progress * 4π) makes two full oscillations in 400 ms, with an amplitude of
            // OVERSHOT_ANGLE degrees shrinking linearly to 0; e.g. progress 0.125 gives 1 * 0.875
            // * 2 = 1.75°.
            val angle = (r + sin(progress * PI * 4) * (1 - progress) * OVERSHOT_ANGLE).toFloat()
            dob.setRotation((angle * PI/180).toFloat())
            // At progress 1 the amplitude is 0, so the hand rests exactly on r before
            // unsubscribing.
            if (time >= max) {
                moving = false
                clock.timeline.frameEvent.remove(frameListener)
            }
            return
        }
        // Sweeps from one step behind the target; e.g. a minute hand 100 ms in is at (rotation -
        // 1) * 6 + 3 degrees.
        val start = (rotation - 1) * getFactor()
        val delta = getFactor() * (elapsed.toFloat()/ ANIMATION_TIME)
        val angle = start + delta
        dob.setRotation((angle * PI/180).toFloat())
    }

    fun dispose() {
        clock.ticker.changed.remove(clockListener)
        if (moving) {
            moving = false
            clock.timeline.frameEvent.remove(frameListener)
        }
    }

    fun update(time: Long) {
        // A new time during a motion cancels it and snaps the hand to the new angle.
        if (moving) {
            moving = false
            clock.timeline.frameEvent.remove(frameListener)
            applyAngle(time)
            return
        }
        // The hour hand never animates and jumps straight to its angle.
        if (type === "hours") {
            applyAngle(time)
            return
        }
        var angle = computeAngle(time)
        if (!rotation.isNaN() && angle == rotation) return
        rotation = angle
        startMotion()
    }


    companion object {
        private val rotationFactors: Map<String, Int> = linkedMapOf("minutes" to 6, "hours" to 30, "seconds" to 6)
        private const val ANIMATION_TIME = 200
        private const val OVERSHOT_ANGLE = 2.0f
    }

}
