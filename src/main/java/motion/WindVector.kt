/*
 * Turns a display object's rotation from a Timer(16) while playing. Each tick advances a phase and
 * eases the rotation toward a sine swing around the angle captured at construction. Setters take
 * effect on the next tick, and dispose stops and detaches the timer.
 */
package motion

import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import time.Timer
import kotlin.math.PI
import kotlin.math.sin

/** Sways one display object in the wind: its rotation swings by the shift (radians) over the period, eased by the damping. */
class WindVector(private val dob: DisplayObject) {
    private var name: String? = null
    private var period = 6f
    private var damping = 0.9f
    private var shift = 0f
    private var phase = 0f
    /**
     * Captured once, so the swing and reset center on the rotation the object had when it was
     * wrapped.
     */
    private val restRotation = dob.rotation
    private var timer: Timer? = null

    private val tickListener = EventListener<Any?> { _ ->
        val timer = timer ?: return@EventListener
        // Phase grows by 2π per period: a 16 ms delta with period 6 adds about 0.0168 radians.
        phase += (timer.deltaMs / 1000f) / period * 2f * PI.toFloat()
        val target = restRotation + shift * sin(phase)
        // With damping 0.9 the rotation moves a tenth of the way to the target on each tick.
        dob.rotation = dob.rotation * damping + target * (1f - damping)
    }

    fun setName(value: String?) {
        name = value
    }

    fun setPeriod(seconds: Float) {
        period = seconds
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setShift(value: Float) {
        shift = value
    }

    fun getContainer(): DisplayObjectContainer = dob as DisplayObjectContainer

    fun setPlay(value: Boolean) {
        // A running timer is the playing state, so passing the current value again does nothing.
        if (value == (timer != null)) return
        if (value) {
            val t = Timer(16)
            t.onTick.add(tickListener)
            t.start()
            timer = t
        } else {
            timer?.let {
                it.stop()
                it.onTick.remove(tickListener)
            }
            timer = null
        }
    }

    /** Back to the rest angle and the start of the swing. */
    fun reset() {
        phase = 0f
        dob.rotation = restRotation
    }

    fun dispose() {
        setPlay(false)
    }

    override fun toString(): String = "WindVector(name=$name)"
}
