/*
 * Turns pointer samples into a fling. onDown starts a sample list, onMove appends per-sample
 * deltas along the scroll axis, and fling() derives a velocity from the last 150 ms, caps it and
 * starts a 16 ms timer. Each tick replays the elapsed time in 60 fps steps, decays the velocity by
 * 5% per step, and dispatches each step's pixel displacement through changeEvent until the
 * velocity falls below the stop threshold. setDirection decides which pointer coordinate counts as
 * the scroll axis.
 */
package rs.lib.mp.ui

import geometry.Point2
import device.Device
import time.Timer
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.lib.mp.pixi.PointerEvent
import time.Clock
import kotlin.math.abs
import kotlin.math.roundToInt

class InertiaScroller {

    private var samples: ArrayList<TouchSample>? = null
    private var velocity = 0f
    val changeEvent = BooleanSignal()
    /**
     * True when x is the scroll axis, false when y is.
     */
    private var forward = true

    /**
     * 1 - vertical
     * 2 - horizontal
     */
    private var direction: Int? = 2

    private fun tick(ticker: Timer) {
        val t = Clock.now()
        val dt = t - lastTime
        lastTime = t

        val frameDt = 1000 / 60f
        // A 33 ms gap gives round(33 / 16.67) = 2 steps, so movement follows wall time even when
        // ticks run late.
        val frameCount = (dt / frameDt).roundToInt()
        for (i in 0 until frameCount) {
            var dp = velocity * Device.density
            val dx = dp * frameDt
            // From the 0.1 cap it takes about 135 steps, roughly 2.25 s, to fall below 0.0001.
            velocity *= 0.95f
            
            
            if (abs(velocity) < stopThreshold) {
                timer.stop()
                return
            }
            // Carries the displacement in pixels (velocity times density times step length), not
            // the velocity.
            changeEvent.dispatch(InertiaEvent(dx))
        }
    }

    fun start() {
        timer.onTick.remove(this::tick)
        timer.stop()
    }

    private val stopThreshold = 0.0001f

    private val maxVelocity = 0.1f

    private val timer = Timer(16)

    private var lastTime = -1L

    init {
        timer.onTick.add(this::tick)
    }

    /**
     * Drops samples older than 150 ms from the front, then divides the summed deltaX by density
     * and by the summed deltaTime, giving density-independent units per ms: 60 px over 100 ms at
     * density 2 gives 0.3. It throws when there is no sample list, and returns 0 when every sample
     * is stale or the total time is under 20 ms.
     */
    fun calculateVelocity(): Float {
        val t = Clock.now()
        val tx = samples
          ?: throw IllegalStateException("Required value was null.")
        while (tx.size != 0) {
            if (t - tx[0].timestamp < 150) break
            tx.removeAt(0)
        }

        val n = tx.size

        if (n == 0) return 0f

        var dx = 0f
        var dt = 0L
        for (i in 0 until n) {
            val sample = tx[i]
            // Deltas keep their fractional part, so slow moves under one unit per sample
            // still contribute.
            dx += sample.deltaX.toFloat()
            dt += sample.deltaTime.toLong()
        }
        if (dt < 20) return 0f
        return dx.toFloat() / Device.density / dt
    }

    fun setDirection(value: Int?) {
        if (direction == value) return
        direction = value
        // Only direction 1 picks y; null and any other value pick x.
        forward = value == null || value != 1
    }

    fun fling() {
        // Without a preceding onDown there are no samples and nothing happens.
        if (samples == null) return
        velocity = calculateVelocity()
        // Velocity is capped in both directions.
        if (velocity > maxVelocity) velocity = maxVelocity
        else if (velocity < -maxVelocity) velocity = -maxVelocity
        // Resets the tick clock so the first tick replays only the time since the fling.
        this.lastTime = Clock.now()
        timer.start()

    }

    fun stop() {
        velocity = 0f
        timer.stop()
    }

    fun onDown(event: PointerEvent) {
        // Swaps the coordinates so values[0] is always the scroll axis.
        val point = Point2(if (forward) event.localX else event.localY, if (forward) event.localY else event.localX)
        val t = Clock.now()
        val samples = ArrayList<TouchSample>()
        samples.add(TouchSample(t, point))
        this.samples = samples
    }

    fun onUp() {
    }

    fun onMove(event: PointerEvent) {
        val samples = this.samples ?: return
        val t = Clock.now()
        val point = Point2(if (forward) event.localX else event.localY, if (forward) event.localY else event.localX)
        val sample = TouchSample(t, point)
        val n = samples.size
        // onDown always leaves one sample, so the list is never empty here.
        val last = samples[n - 1]
        sample.deltaX = point.values[0] - last.point.values[0]
        sample.deltaTime = (t - last.timestamp).toFloat()
        samples.add(sample)
    }

    fun onCancel() {
    }

    class InertiaEvent(val velocity: Float) : Event("inertia")
}
