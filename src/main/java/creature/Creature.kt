package creature

import rs.lib.mp.pixi.DisplayObjectContainer
import util.Bounds
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A creature of a landscape (a street's cat or dog): an actor showing its armature body that walks
 * along x in its direction at [speed] (px per ms; NaN while it stands). Each tick is a control
 * point for its script.
 */
abstract class Creature(context: CreatureContext) : LandscapeActor(context.landscapeView, DisplayObjectContainer()) {
    lateinit var armatureBody: ArmatureBody
    val armature: ArmatureBody get() = armatureBody
    var speed = Float.NaN
    var baseSpeed = 0f
    var spriteScale = 1f
    var isWalking = false
        private set
    private var targetSpeed = Float.NaN

    /** The walking speeds at scale 1 (px per ms). */
    open val speedRange = Bounds(0.02f, 0.12f)

    fun randomSpeed(): Float = speedRange.random() * scale

    /** Speeds up or slows down to [value] at the creature's acceleration, rather than at once. */
    fun applyTargetSpeed(value: Float) {
        targetSpeed = value
    }

    fun setWalking(value: Boolean) {
        isWalking = value
        if (value && speed.isNaN()) speed = if (baseSpeed > 0f) baseSpeed else randomSpeed()
        if (!value) speed = Float.NaN
        if (armatureBody.current == null) armatureBody.setAnimation("Profile")
        armatureBody.playAnimation(if (value) "walk" else "default")
    }

    /** The screen x, under the property name the street's sounds read. */
    val screenX: Float
        @JvmName("screenXValue") get() = getScreenX()

    fun setBounds(width: Float, height: Float) = setSize(width, height)

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    override fun doAdded() {
        if (armatureBody.current == null) armatureBody.setAnimation("Profile")
        super.doAdded()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed) return
        if (!targetSpeed.isNaN()) {
            val step = (if (ax > 0f) ax else 0.0001f) * dt
            val current = if (speed.isNaN()) 0f else speed
            speed = if (current < targetSpeed) minOf(current + step, targetSpeed) else maxOf(current - step, targetSpeed)
            if (speed == targetSpeed) targetSpeed = Float.NaN
        }
        if (!speed.isNaN()) worldX += directionSign * speed * dt
        controlPoint()
    }

    companion object {
        /** Numbers the creatures' names. */
        @JvmField
        var counter = 0
    }
}

/** Numbers the dogs' names. */
object NameCounter {
    @JvmField
    var next = 0
}
