/*
 * Moves a train of cars along the landscape and runs its stop, wait and restart cycle as a small
 * state machine driven by tick. In state 0, updateSpeed accelerates or brakes vx toward targetVx,
 * moveForward shifts x, and the train exits once its whole length is past a landscape edge. In
 * other states tick counts down stopWaitTime and then stopTimer before calling start again.
 * Whistling sets a steaming flag published through stateChanged, which locomotives listen to, and
 * a whistle timer clears it. addVan lays cars end to end and keeps trainLength as their summed
 * length.
 */
package train

import app.landscape2.LandscapeView
import rs.core.event.BooleanSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import actor.LandscapeActor
import time.Clock
import util.Interpolator
import kotlin.math.abs
import kotlin.math.max

open class Train(landscapeView: LandscapeView, type: String): LandscapeActor(landscapeView, DisplayObjectContainer()) {

    private var trainLength = 0f
    /**
     * NaN means no stop is requested; otherwise updateSpeed brakes so the train halts at this x.
     */
    private var stopX = Float.NaN
    /**
     * -1 marks an inactive countdown, here and for stopTimer and whistleTimer.
     */
    private var stopWaitTime = -1L
    private val vans = ArrayList<TrainCar>()
    private val type = type

    fun getType(): String {
        return type
    }

    override fun doColorTransform() {
    }

    val isInMotion: Boolean get() = state == 3 || state == 1

    override fun getState(): Int {
        return super.getState()
    }

    fun whistle(duration: Long) {
        // Sets how long the steaming flag stays on before tick clears it.
        whistleDuration = duration
        setSteamState(true)
    }


    private var locomotive: Locomotive? = null
    val stateChanged = BooleanSignal()
    private var steaming = false
    private var stopTimer = -1L
    private var stopWait = 3000L
    private var startDelay = 2000L
    private var whistleTimer = -1L
    private var whistleDuration = 4000L
    private var idleTimeout = 60000L

    init {
        ax = landscapeVectorScale * 0.0001f
        accelerationLimit = ax
        isInteractive = true
        isFlipX = true
        visibleRange = 1500 * landscapeVectorScale
    }

    /**
     * Runs when the wait at a stop ends: it whistles and arms stopTimer so that tick calls start
     * after startDelay.
     */
    private fun onStopComplete() {
        stopWaitTime = -1L
        whistle(4000)
        stopTimer = startDelay
        state = 4
    }

    override fun doMotion(e: PointerEvent) {
        super.doMotion(e)
        for (z in vans) {
            if (z.isVisible()) {
                if (z.globalHitTest(e.x, e.y)) z.motion(e)
            }
        }
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        tapStopped = false
        if (targetVx == 0f) {
            start()
            whistle(4000)
        } else {
            // This deceleration stops the train within 50 * landscapeVectorScale, using a =
            // vx²/(2d), and never falls below 0.0001 * scale.
            ax = max(0.0001f * landscapeVectorScale, vx * vx / (50 * landscapeVectorScale) / 2f)
            targetVx = 0f
            tapStopped = true
            // A tap-brake whistles only when speed, divided by scale, is above 0.12.
            if (abs((vx / landscapeVectorScale).toDouble() ) > 0.12) {
                whistle(500)
            }
        }
    }

    private var tapStopped = false

    private fun playWheelKnock() {
        val audio = checkNotNull(landscapeView.audio.soundManager)
        val distToBack: Float = if (direction == 1) this.x else this.x - trainLength
        val distToFront: Float = if (direction == 2) this.x else this.x + trainLength
        val stereoPosition: Float
        val worldWidth: Int = landscapeView.landscapeWidth
        val worldWidthFloat = worldWidth.toFloat()
        // Distances map to a stereo position as x/W*2-1, where W is the landscape width: x = 0
        // gives -1, x = W/2 gives 0 and x = W gives 1.
        if (distToBack > worldWidthFloat) {
            stereoPosition = distToBack / worldWidthFloat * 2 - 1
        } else if (distToFront < worldWidth / 2) {
            stereoPosition = distToFront / worldWidthFloat * 2 - 1
        } else {
            stereoPosition = 0f
        }
        val maxSpeed = 0.05f * landscapeView.pixelsPerMeter
        val volumeFactor = 0.5f * Interpolator.interpolate(vx, 0F, maxSpeed, 0f, 1f)
        val soundVolumeFront = Interpolator.interpolate(distToFront, 0 - halfWidth / 2, 0f, 0f, volumeFactor)
        val soundVolumeBack = Interpolator.interpolate(distToBack, worldWidthFloat, halfWidth / 2 + worldWidthFloat, soundVolumeFront, 0f)
        audio.playSound("train/wheel_knock.mp3", soundVolumeBack, stereoPosition)
    }

    private var lastKnockTime = 0L

    private fun moveForward(dt: Long) {
        this.x += vx * dt * directionSign
    }

    private fun updateKnockSound() {
        val t = Clock.now()
        // The first call only records the time; after that, a knock plays at most once per 2000 ms
        // while vx is positive.
        if (lastKnockTime == 0L) {
            lastKnockTime = t
        }
        if (t > lastKnockTime + 2000) {
            if (vx > 0f) {
                playWheelKnock()
            }
            lastKnockTime = t
        }
    }

    private fun updateSpeed(dt: Long) {
        var a = ax
        if (!stopX.isNaN()) {
            val distance = (stopX - this.x) * directionSign
            if (distance > 0f) {
                // Brakes only when the remaining distance is shorter than the stopping distance
                // vx²/(2a). For example, vx 0.02, a 0.0001 and distance 1.5 give a stopping
                // distance of 2, so a becomes about 0.000133 and the target drops to a crawl of
                // 0.01 * scale.
                if (distance < vx * vx / a / 2) {
                    a = vx * vx  / distance / 2
                    targetVx = landscapeVectorScale * 10f / 1000
                    if (!steaming) {
                        whistle(500)
                    }
                }
            } else {
                // Reaching or passing stopX snaps the train onto it and starts the stopWait
                // countdown in state 3.
                this.x = stopX
                vx = 0f
                targetVx = 0f
                stopX = Float.NaN
                state = 3
                stopWaitTime = stopWait
            }
        }
        if (targetVx.isNaN()) return
        if (vx == targetVx) return
        // The sign of a is chosen by whether vx must rise or fall toward targetVx.
        if (!(vx < targetVx)) a = -a

        val dv = a * dt
        val nextvX = vx + dv
        // Snaps to targetVx when this step would overshoot it. For example, vx 0.001, target 0, a
        // -0.0001 and dt 16 give nextvX -0.0006, past the target, so vx becomes 0 and state
        // becomes 1.
        if ((a > 0) == (targetVx - nextvX > 0)) {
            vx += dv
        } else {
            vx = targetVx
            if (targetVx == 0f) {
                state = 1
                if (tapStopped) {
                    tapStopped = false
                    // After a tap stop, the train idles for idleTimeout (60000 ms) before tick
                    // restarts it.
                    stopTimer = idleTimeout
                }
            }
        }

    }

    fun setStopX(stopX: Float) {
        this.stopX = stopX
    }

    fun setStopWaitTime(stopWait: Long) {
        this.stopWait = stopWait
    }

    fun setStartDelay(startDelay: Long) {
        this.startDelay = startDelay
    }

    override var direction: Int
        get() = super.direction
        set(value) {
        super.direction = value
        // Cars re-mirror their marked children whenever travel direction changes.
        for (van in vans) {
            van.refreshMirror()
        }
    }

    override fun start() {
        super.start()
        ax = defaultAx
        targetVx = cruiseVx
    }

    override fun setState(value: Int) {
        super.setState(value)
        // Entering state 0 cancels any pending restart.
        if (value == 0) {
            stopTimer = -1L
            tapStopped = false
        }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        when (state) {
            0 -> {
                updateSpeed(dt)
                if (vx == 0f) return
                moveForward(dt)
                // Exit waits until the whole train length, not just x, is beyond the edge.
                if ((direction == 1 && x + trainLength < leftEdge) || (direction == 2 && x - trainLength > rightEdge)) {
                    exited()
                }
                updateKnockSound()
            }
            else -> {
                if (stopWaitTime != -1L) {
                    stopWaitTime -= dt
                    if (stopWaitTime < 0) {
                        stopWaitTime = -1L
                        onStopComplete()
                    }
                } else if (stopTimer != -1L) {
                    stopTimer -= dt
                    if (stopTimer < 0) {
                        stopTimer = -1L
                        start()
                    }
                }
            }
        }
        // Reached in every state, except a standing train in state 0, which returns early.
        if (whistleTimer != -1L) {
            whistleTimer -= dt
            if (whistleTimer < 0) {
                whistleTimer = -1L
                setSteamState(false)
            }
        }
    }

    private fun setSteamState(steaming: Boolean) {
        // stateChanged fires only on a real change, but every true call restarts the whistle
        // timer, so a new whistle extends a running one.
        if (this.steaming != steaming) {
            this.steaming = steaming
            stateChanged.setValue(steaming)
        }
        if (steaming) {
            whistleTimer = whistleDuration
        }
    }

    fun isSteaming(): Boolean {
        return steaming
    }

    fun getLocomotive() = locomotive

    fun attachLocomotive(locomotive: Locomotive) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    fun addVan(newVan: TrainCar) {
        // Each car's x is the summed length of the cars already added. For example, lengths 471
        // and 300 put the second car at 471 and make trainLength 771.
        var distance = 0f
        for (van in vans) {
            distance += van.getLength()
        }
        newVan.setX(distance)
        newVan.applyMirror()
        container.addChild(newVan)
        vans.add(newVan)
        this.trainLength = distance + newVan.getLength()
    }
}
