package symbol

import app.slot.Armature
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import street.StreetLife
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.max
import kotlin.math.min

/**
 * A thing on a street (a vehicle, a carriage) shown by the street's symbol [symbolName], at
 * [symbolScale] of the landscape's vector scale. It drives along x in its direction: [vx] is its
 * cruise speed (px per ms), [speed] the speed asked of it (NaN: the cruise speed), reached at its
 * acceleration. Animations it is asked to play queue up and play one after another on [source].
 */
abstract class StreetSymbol(val streetLife: StreetLife, val symbolName: String, symbolScale: Float) :
    LandscapeActor(streetLife.landscapeView, streetLife.buildSymbol(symbolName)) {
    var variant = -1
    var symbolNames: Array<String>? = null
    var speed = Float.NaN
    var movementFactor = 0f
    /** The frame shown: 0 while it is on its way. */
    var frameIndex = 0
    var baseY = 0f
    var kind: String? = null
    var source: Armature? = null
    var bodyLength = 0f
        private set
    private var acceleration = 0.0001f
    private var deceleration = 0.0002f
    private var currentSpeed = Float.NaN
    private var time = 0f
    private val riderOffset = floatArrayOf(0f, 0f)
    private val animQueue = ArrayList<Pair<String, Float>>()
    private var animTime = 0L
    private var idleTimeout = IDLE_TIME

    val body: DisplayObject? get() = getContainer().getChildByNameOrNull("body")
    val iconShadow: DisplayObject? get() = getContainer().getChildByNameOrNull("shadow")
    val queueSize: Int get() = animQueue.size

    init {
        scale = symbolScale * landscapeVectorScale
        isInteractive = true
    }

    /** Called once the street has placed it, before it shows. */
    fun init() = onInit()

    protected open fun onInit() {}

    protected open fun onReset() {}

    protected open fun onIdleStart() {}

    fun setBodyLength(value: Float) {
        bodyLength = value
    }

    /** Speeding up and slowing down, px per ms². */
    fun setAcceleration(accelerate: Float, decelerate: Float) {
        acceleration = accelerate * 0.001f
        deceleration = decelerate * 0.001f
    }

    fun setRiderOffset(x: Float, y: Float) {
        riderOffset[0] = x
        riderOffset[1] = y
    }

    /** A hit area [width] wide and [height] high, standing on the symbol's origin. */
    fun setHitRect(width: Float, height: Float) {
        hitRect = geometry.Rect2(-width / 2f, -height, width, height)
    }

    /** Moves on by [dt] ms towards [speed] (NaN: the cruise speed); the wheels turn by [factor] per px. */
    fun updateMovement(dt: Float, speed: Float, factor: Float) {
        val target = if (speed.isNaN()) vx else speed
        var v = if (currentSpeed.isNaN()) target else currentSpeed
        v = if (v < target) min(target, v + acceleration * dt) else max(target, v - deceleration * dt)
        currentSpeed = v
        worldX += directionSign * v * dt
        val turn = v * dt * factor
        if (turn != 0f) getContainer().children.forEach { if (it.name?.startsWith("wheel") == true) it.rotation += turn }
    }

    /** The symbol's own time, ms. */
    fun updateTime(dt: Float) {
        time += dt
    }

    /** Queues the animation [name] at [speed] (1: its own pace). */
    fun playAnim(name: String, speed: Float) {
        animQueue.add(name to speed)
    }

    /** Counts down to the symbol's next idle start while it plays nothing. */
    fun spawnTick(dt: Long) {
        idleTimeout -= dt
        if (idleTimeout <= 0) {
            idleTimeout = IDLE_TIME
            onIdleStart()
        }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        controlPoint()
        if (isDisposed) return
        val (name, animSpeed) = animQueue.firstOrNull() ?: return
        val armature = source
        if (animTime == 0L && armature != null) {
            armature.animation.speed = animSpeed
            armature.animation.play(name)
        }
        armature?.advance(dt)
        animTime += dt
        if (animTime * animSpeed >= ANIM_TIME) {
            animQueue.removeAt(0)
            animTime = 0L
        }
    }

    companion object {
        /** How long an animation plays at its own pace, ms. */
        const val ANIM_TIME = 3000L
        const val IDLE_TIME = 5000L
    }
}
