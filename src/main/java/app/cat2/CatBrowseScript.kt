/*
 * Runs a cat's state machine: walking is 1, sitting is 2, and 0 means not started or stopped while
 * walking. onStart hooks a control-point listener that finishes the script when the cat heads past
 * minX or maxX, then starts walking. onTick counts millisecond timeouts down for each state, and a
 * tap forces walking at top speed.
 */
package app.cat2

import creature.CreatureScript
import creature.SitTask
import kotlin.random.Random
import random.RandomSource
import rs.core.event.EventListener
import util.Bounds
import util.DirectionUtils

class CatBrowseScript(
    cat: Cat,
) : CreatureScript(cat) {
    private val directionListener: EventListener<Any?> =
        object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                // Only heading outward counts, either right past maxX or left past minX; a cat
                // already turned back toward the range is left alone.
                val dx = super@CatBrowseScript.creature.directionSign
                var tx = false
                tx = tx or (dx > 0 && super@CatBrowseScript.creature.worldX > maxX)
                tx = tx or (dx < 0 && super@CatBrowseScript.creature.worldX < minX)
                if (tx) {
                    turnAround()
                }
            }
        }

    private fun startSitting() {
        state = 2
        val a = super.creature.armature
        a.playAnimation("default")
        // Either sitting pose has equal odds; the pose timeout drawn from poseRange then decides
        // when onTick reconsiders.
        a.setAnimation(if (Random.nextFloat() < 0.5) "SitUp" else "SitDown")
        myPoseTimeout = poseRange.random()
    }

    private fun startWalking() {
        state = 1
        isWalkStarted = false
        val task = SitTask(super.creature)
        myTask = task

        super.creature.speed = super.creature.randomSpeed()
        myIdleTimeout = idleRange.random()
        myWalkTimeout = wanderRange.random()

        super.runTask(task)
    }

    private fun turnAround() {
        finish()
    }

    private fun moveTowardTarget() {
        val wr = Cat.walkSpeedRange
        // With walkSpeedRange 0.02 to 0.12, d is 0.0125. The step is added to baseSpeed, not to
        // the current speed, so steps never accumulate: at scale 1 and baseSpeed 0.115, a +d step
        // gives 0.1275, clamped to 0.12.
        val d = (wr.max - wr.min) / 8.0f
        val r = super.creature.scale * 0.04f
        var increment = d
        // Whichever side of scale * 0.04 baseSpeed is on, a coin flip picks the sign, so +d and -d
        // are equally likely.
        if (super.creature.baseSpeed - r < 0 == (Random.nextFloat() < 0.5f)) increment = -d

        var ns = super.creature.baseSpeed + increment * super.creature.scale

        val mind = wr.min * super.creature.scale
        if (ns < mind) ns = mind

        val maxd = wr.max * super.creature.scale
        if (ns > maxd) ns = maxd

        super.creature.speed = ns
    }

    fun onCatTapped() {
        if (state == 2) {
            startWalking()
        }
        // Top speed is scaled by creature size, for example 0.12 * 1.5 = 0.18 at scale 1.5, and
        // set as the base, current and target speed.
        val speed = Cat.walkSpeedRange.max * super.creature.scale
        super.creature.baseSpeed = speed
        super.creature.speed = speed
        super.creature.applyTargetSpeed(speed)
    }

    override fun onStop() {
        // A sitting cat keeps state 2 after a stop; only walking drops to 0.
        if (state == 1) {
            state = 0
        }
        super.creature.onControlPoint.remove(directionListener)
    }

    override fun onStart() {
        super.creature.onControlPoint.add(directionListener)
        startWalking()
    }

    override fun onTick(
        dtMs: Long,
    ) {
        when (state) {
            1 -> {
                // -1 marks the idle timeout as spent. From then on, speed is set to scale * 0.02,
                // wander adjustments stop, and each tick waits for speed to read NaN before
                // beginning the task and sitting.
                if (myIdleTimeout == -1.0f) {
                    if (isWalkStarted && super.creature.speed.isNaN()) {
                        checkNotNull(myTask).begin()
                        startSitting()
                    }
                } else {
                    myIdleTimeout -= dtMs

                    if (myIdleTimeout < 0) {
                        myIdleTimeout = -1.0f
                        isWalkStarted = true
                        val w = super.creature.baseSpeed
                        super.creature.baseSpeed = w
                        super.creature.speed = super.creature.scale * 0.02f
                    }
                }

                if (!isWalkStarted) {
                    myWalkTimeout -= dtMs.toFloat()
                    if (myWalkTimeout < 0) {
                        moveTowardTarget()
                        myWalkTimeout = RandomSource.nextInRange(wanderRange)
                    }
                }
            }
            2 -> {
                if (myPoseTimeout == -1.0f) {
                    return
                }
                myPoseTimeout -= dtMs

                // Outcome odds are 10% reverse direction, 18% (0.9 * 0.2) switch sitting pose, and
                // 72% walk again; the first two rearm the pose timeout.
                if (myPoseTimeout < 0) {
                    myPoseTimeout = -1.0f
                    var x = Random.nextFloat()
                    if (x < 0.1f) {
                        super.creature.direction = DirectionUtils.reverse(super.creature.direction)
                        myPoseTimeout = poseRange.random()
                        return
                    }
                    x = Random.nextFloat()
                    if (x < 0.2f) {
                        val a = super.creature.armature
                        val ca = a.current
                        a.setAnimation(if (ca?.name == "SitDown") "SitUp" else "SitDown")
                        myPoseTimeout = poseRange.random()
                        return
                    }
                    startWalking()
                    return
                }
            }

            else -> {}
        }
    }

    companion object {
        private val poseRange = Bounds(500f, 15000f)
        private val wanderRange = Bounds(1000f, 15000f)
        private val idleRange = Bounds(1000f, 60000f)
    }

    /**
     * 0 means stopped or not started, 1 walking, 2 sitting.
     */
    private var state: Int = 0

    @JvmField
    var minX: Float = 0f

    @JvmField
    var maxX: Float = 0f
    private var myIdleTimeout: Float = -1.0f
    private var isWalkStarted = false
    private var myPoseTimeout: Float = -1.0f
    private var myWalkTimeout: Float = -1.0f
    private var myTask: SitTask? = null
}
