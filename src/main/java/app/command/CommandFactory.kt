package app.command

import app.arena.ScriptArenaActor
import geometry.Point2
import geometry.Vector3
import landscape.spine.SpineActor
import util.DirectionUtils
import kotlin.math.min

/**
 * Moves a script's actor on the ground by a velocity (x, y, z) given in fractions of the top speed
 * [scale]: steps, steers toward a wanted velocity, adds extra speed and decelerates. With
 * [inertiaMode] INERTIA the velocity eases toward the wanted one, else it is taken at once.
 */
class CommandFactory(private val script: ScriptArenaActor) {
    private val current = Vector3(0f, 0f, 0f)

    /** The velocity; assigning one takes its components. */
    var velocity: Vector3
        @JvmName("velocityVector") get() = current
        set(value) {
            current.data[0] = value.data[0]
            current.data[1] = value.data[1]
            current.data[2] = value.data[2]
        }

    private var enabled = true

    private var speedFactor = 1f

    var inertiaMode = SpineActor.InertiaMode.INERTIA

    /** Top speed in world units per second; a human has no run speed (NaN), so its clip's pace stands for it. */
    val scale: Float
        get() = (script.arenaActor.runSpeed.takeIf { it.isFinite() }
            ?: script.arenaActor.getCurrentAnimationSpeed().takeIf { it.isFinite() && it > 0f } ?: 1f) * speedFactor

    fun getVelocity(): Vector3 = current

    /** A disabled mover leaves the actor where its script puts it. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Multiplies the top speed. */
    fun setSpeed(factor: Float) {
        speedFactor = factor
    }

    /** Moves the actor by the velocity over [dt] seconds. */
    fun update(dt: Float) {
        if (!enabled) return
        val actor = script.arenaActor
        actor.worldX += velocity.x * scale * dt
        actor.worldZ += velocity.z * scale * dt
    }

    /**
     * A walker's own steps: moves the actor along x the way it faces, [strideLength] (scaled as the actor is) a
     * second over [dt] seconds, the pace at which its counted steps cover their distance. Steps drive the actor
     * while the factory is off too.
     */
    fun step(dt: Float, strideLength: Float) {
        val actor = script.arenaActor
        actor.worldX += strideLength * actor.effectiveScale * DirectionUtils.sign(actor.direction) * dt
    }

    /** Steers the velocity toward [wanted] (x, z in world units per second, at most [maxSpeed]) over [dt] seconds. */
    fun moveTo(wanted: Point2, maxSpeed: Float, dt: Float) {
        val len = kotlin.math.sqrt(wanted.x * wanted.x + wanted.y * wanted.y)
        val k = if (len > maxSpeed && len > 0f) maxSpeed / len else 1f
        val tx = wanted.x * k / scale
        val tz = wanted.y * k / scale
        val t = if (inertiaMode == SpineActor.InertiaMode.INERTIA) min(1f, dt * 4f) else 1f
        velocity.x += (tx - velocity.x) * t
        velocity.z += (tz - velocity.z) * t
    }

    /** Moves the actor along x by [speed] world units per second over [dt] seconds, besides the velocity. */
    fun applyVelocity(dt: Float, speed: Float) {
        if (!enabled) return
        script.arenaActor.worldX += speed * dt
    }

    /** Eases the velocity toward [offsetPerTime] (x, z per second) over [stopTime] seconds, then moves the actor. */
    fun decelerate(offsetPerTime: Point2, stopTime: Float, dt: Float) {
        val t = if (stopTime > 0f) min(1f, dt / stopTime) else 1f
        velocity.x += (offsetPerTime.x / scale - velocity.x) * t
        velocity.z += (offsetPerTime.y / scale - velocity.z) * t
        update(dt)
    }

    fun setInertia(mode: SpineActor.InertiaMode) {
        inertiaMode = mode
    }

    /** How fast the velocity eases toward a wanted one, per second. */
    fun getAcceleration(): Float = 4f

    /** Eases the velocity toward [wanted] (x, z in world units per second) at [acceleration] per second, then moves the actor. */
    fun moveBy(wanted: Point2, acceleration: Float, dt: Float) {
        val t = min(1f, dt * acceleration)
        velocity.x += (wanted.x / scale - velocity.x) * t
        velocity.z += (wanted.y / scale - velocity.z) * t
        update(dt)
    }
}
