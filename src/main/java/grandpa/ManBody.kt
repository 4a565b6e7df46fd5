package grandpa

import app.arena.ArenaActor
import geometry.Point2
import geometry.Vector3
import landscape.spine.SpineActor

/**
 * A man's body on the ground (x, depth), as the ski moves drive it: an acceleration (x, y, z) that
 * gathers into a push, lost to [setDamping] each second, added to the velocity each step is given.
 * The body stays on the ground, so gravity has nothing to pull.
 */
class ManBody(private val actor: ArenaActor) {
    private val acceleration = Vector3(0f, 0f, 0f)
    private val push = Vector3(0f, 0f, 0f)
    private var mode = SpineActor.InertiaMode.INERTIA
    private var damping = 0f

    fun acceleration(): Vector3 = acceleration

    /** INERTIA: the push carries on between steps; NO_INERTIA: only the given velocity moves him. */
    fun setMotionMode(mode: SpineActor.InertiaMode) {
        this.mode = mode
    }

    /** The share of the push lost each second. */
    fun setDamping(value: Float) {
        damping = value
    }

    fun setGravityEnabled(enabled: Boolean) {}

    /** Where the body stands: (x, depth). */
    fun position(): Point2 = Point2(actor.worldX, actor.worldZ)

    /** Moves the body from [position] by [velocity] (x, depth per second) and its push over [dt] seconds. */
    fun integrate(velocity: Point2, position: Point2, dt: Float) {
        val a = acceleration.data()
        val p = push.data()
        if (mode == SpineActor.InertiaMode.INERTIA) {
            val keep = (1f - damping * dt).coerceAtLeast(0f)
            p[0] = (p[0] + a[0] * dt) * keep
            p[2] = (p[2] + a[2] * dt) * keep
        } else {
            p[0] = 0f
            p[2] = 0f
        }
        actor.worldX = position.x + (velocity.x + p[0]) * dt
        actor.worldZ = position.y + (velocity.y + p[2]) * dt
    }
}
