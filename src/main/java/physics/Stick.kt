package physics

import rs.lib.mp.pixi.DisplayObject
import time.Timer
import kotlin.math.sin

/**
 * A display object hanging from its pivot on a stick (a lantern on its cord): it swings as a
 * pendulum of [setLength] units, pushed by the wind ([setWind], m/s, positive to the right), its
 * swing damped each step by [setDamping]; its rotation follows.
 */
class Stick(private val dob: DisplayObject?) {
    private var length = 8f
    private var damping = 0.98f
    private var wind = 0f
    private var angle = 0f
    private var velocity = 0f
    private val timer = Timer(33)

    init {
        timer.onTick.add { step(timer.deltaMs / 1000f) }
        timer.start()
    }

    fun setLength(value: Float) {
        length = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setWind(value: Float) {
        wind = value
    }

    private fun step(dt: Float) {
        // Gravity pulls the stick back under its pivot; the wind pushes it sideways.
        val acceleration = -GRAVITY / length * sin(angle) + wind * WIND_FORCE / length
        velocity = (velocity + acceleration * dt) * damping
        angle += velocity * dt
        dob?.rotation = angle
    }

    fun dispose() {
        timer.stop()
    }

    private companion object {
        const val GRAVITY = 9.8f
        const val WIND_FORCE = 0.5f
    }
}
