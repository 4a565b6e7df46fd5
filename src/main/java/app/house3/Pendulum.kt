/*
 * Animates a display object like a door or shutter swinging open by scaling it horizontally around
 * its left or right edge. A 33 ms timer steps the angle toward a target at a set speed and
 * rebuilds the custom transform each tick. swingLeft and swingRight set the target, and play
 * chains such swings through a second timer listener for a number of loops. Replacing the target
 * first puts back the previous object's position and size.
 */
package app.house3

import geometry.Point2
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MatrixUtils
import time.Timer

class Pendulum(target: DisplayObject? = null) {
    companion object
    private lateinit var dob: DisplayObject

    lateinit var location: Point2
    /**
     * Changing the limit rebuilds the transform at once but leaves the current angle and any
     * running target untouched.
     */
    var maxAngle = 180f
        set(value) {
            if (field == value) return
            field = value
            applyTransform()
        }
    /**
     * Degrees per second; at 540, a 33 ms tick moves about 17.8°, so a full 0 to 180 swing takes
     * roughly 11 ticks.
     */
    private var speed = 540f
    private var angle = 0f
    private var targetAngle = 0f
    private var minAngle = 0f
    private var mode = 1

    /**
     * Holds the target's measured width and height, which are written back as its size when the
     * target is replaced.
     */
    private val offset = Point2()
    private val ticker: Timer
    private val tickListener = EventListener<Timer> { onTick() }

    init {
        if (target != null) attachTarget(target)
        ticker = Timer(33)
        ticker.onTick.add(tickListener)
    }

    /**
     * Gives the new target an identity custom transform and records its position and size, which
     * later transforms are built from.
     */
    private fun attachTarget(value: DisplayObject) {
        if (this::dob.isInitialized && dob === value) return
        if (this::dob.isInitialized) {
            // restore the previous target's placement and size
            dob.setX(location.values[0])
            dob.setY(location.values[1])
            DisplayUtil.setWidthOf(dob, offset.values[0])
            DisplayUtil.setHeightOf(dob, offset.values[1])
        }
        dob = value
        value.setCustomTransform(MatrixUtils.identityMat3())
        location = Point2(value.x, value.y)
        DisplayUtil.measureInto(value, offset)
    }

    private fun applyTransform() {
        if (!this::dob.isInitialized) return
        val target = dob
        val t = checkNotNull(target.getCustomTransform())
        // mode 1 swings around the left edge, mode 2 around the right edge
        when (mode) {
            1 -> {
                MatrixUtils.setIdentity2x3(t)
                MatrixUtils.translate(t, 0f, 0f)
                // The horizontal factor is -(angle - 90) / 90: 0° gives 1 (as drawn), 90° gives 0
                // (edge-on) and 180° gives -1 (mirrored).
                MatrixUtils.scale(t, -(angle - 90f) / 90f, 1f)
                MatrixUtils.translate(t, location.values[0] - target.getPivotX(), location.values[1] - target.getPivotY())
            }

            2 -> {
                MatrixUtils.setIdentity2x3(t)
                // The width shift moves the right edge onto the scaling origin, and the final
                // translate adds the width back.
                MatrixUtils.translate(t, -offset.values[0], 0f)
                MatrixUtils.scale(t, -(angle - 90f) / 90f, 1f)
                MatrixUtils.translate(t, location.values[0] + offset.values[0] - target.getPivotX(), location.values[1] - target.getPivotY())
            }
        }
        target.customTransformUpdated()
    }

    fun swingLeft() {
        if (angle <= minAngle) return
        targetAngle = minAngle
        ticker.start()
    }

    fun stop() {
        // Detaches the stepping listener as well as halting the timer, and nothing here re-adds
        // it.
        ticker.onTick.remove(tickListener)
        ticker.stop()
    }

    fun swingRight() {
        if (angle >= maxAngle) return
        targetAngle = maxAngle
        ticker.start()
    }

    fun setTarget(value: DisplayObject) {
        if (this::dob.isInitialized && dob === value) return
        attachTarget(value)
        applyTransform()
    }

    fun setMode(value: Int) {
        if (mode == value) return
        mode = value
        applyTransform()
    }

    fun setPaused(value: Boolean) {
        ticker.setPaused(value)
    }

    fun onTick() {
        val dt = ticker.deltaMs
        // For example, a tick with deltaMs 33 at speed 540 gives da = 33 * 540 / 1000 = 17.82
        // degrees.
        val da = dt * speed / 1000
        when {
            targetAngle > angle -> {
                angle += da
                // An overshoot is clamped to the target and the timer stops, so angle then equals
                // targetAngle exactly.
                if (angle > targetAngle) {
                    ticker.stop()
                    angle = targetAngle
                }
            }

            targetAngle < angle -> {
                angle -= da
                if (angle < targetAngle) {
                    ticker.stop()
                    angle = targetAngle
                }
            }

            else -> ticker.stop()
        }
        applyTransform()
    }

    /** Degrees a second the swing moves. */
    fun setSpeed(value: Float) {
        speed = value
    }

    private var loops = 1
    private var loopsLeft = 0

    /** How many times [play] swings the target open and back. */
    fun setLoops(value: Int) {
        loops = value
    }

    /** Called when a swing ends: true when the target is open (at maxAngle), false when it is back. */
    var onSwingEnd: ((Boolean) -> Unit)? = null

    /** Swings the target open and back, [setLoops] times. */
    fun play() {
        loopsLeft = loops
        swingRight()
    }

    private val loopListener = EventListener<Timer> {
        // Acts only once a swing has landed and while loops remain; with loops = 2, the sequence
        // runs open, back (loopsLeft 1), open, back (loopsLeft 0), then stops.
        if (angle != targetAngle || loopsLeft == 0) return@EventListener
        val opened = angle >= maxAngle
        onSwingEnd?.invoke(opened)
        if (opened) {
            swingLeft()
        } else if (--loopsLeft > 0) {
            swingRight()
        }
    }

    init {
        ticker.onTick.add(loopListener)
    }
}
