/*
 * Base for a clipped layout box that slides a list of DobSlider tasks in and out. start calls
 * onStart, marks the runner running and plays each task forward with this box as its target. stop
 * calls onStop, plays each task in reverse, clears running and dispatches signal. A following
 * stopWithCallback holds its callback until every reversing slide has ended, using a countdown of
 * pending tasks.
 */
package animation2

import app.hud.ControlManager
import app.screen.BaseScreen
import app.screen2.LandscapeHudView
import app.skin.LayoutBox
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.DobSlider
import rs.lib.mp.pixi.UiAtlas
import weather2.WeatherStage

abstract class ViewAnimationRunner(view: BaseScreen) : LayoutBox() {
    @JvmField
    protected var myView: BaseScreen = view
    private var myRunning = false
    @JvmField
    var finishing = false
    private var myPendingCallback: (() -> Unit)? = null
    val signal = EventSignal()
    protected val tasks = ArrayList<DobSlider>()
    /**
     * Tasks still to finish before the pending callback runs; -1 until stopWithCallback sets it.
     */
    private var myPendingCount = -1

    init {
        this.setClipEnabled(true)
    }

    private fun countDown() {
        this.myPendingCount--
        if (this.myPendingCount <= 0) {
            // Runs the stored callback once the count reaches zero.
            checkNotNull(this.myPendingCallback).invoke()
        }
    }

    protected abstract fun onStop()

    /**
     * Throws unless start ran first. Setting finishing here is what makes a later stopWithCallback
     * wait instead of calling back at once.
     */
    fun stop() {
        if (!this.myRunning) {
            throw Error("Not running")
        } else {
            this.onStop()
            this.finishing = true
            val n = this.tasks.size
            for (i in 0 until n) {
                val task = this.tasks[i]
                task.setDirection(2)
                task.play()
            }
            this.myRunning = false
            this.signal.dispatch()
        }
    }

    protected val textureAtlas: UiAtlas
        get() = WeatherStage.instance.requireTexturePool()

    protected abstract fun onStart()

    protected val screen: LandscapeHudView
        get() = this.myView.screen

    protected val timeline: ControlManager
        get() = this.myView.stage2.touchSystem

    val pixelScale: Float
        get() = this.timeline.scale

    val isRunning: Boolean
        get() = this.myRunning

    fun stopWithCallback(callback: () -> Unit) {
        // finishing is cleared here, so only the first call after a stop waits; any other call
        // runs the callback straight away.
        if (!this.finishing) {
            callback.invoke()
        } else {
            this.finishing = false
            this.myPendingCallback = callback
            // With no tasks the count stays zero and the callback runs at once.
            this.myPendingCount = this.tasks.size
            if (this.myPendingCount == 0) {
                callback.invoke()
            }
            val last = this.myPendingCount - 1
            if (last >= 0) {
                // Example: with two tasks, one idle and one sliding, the idle task drops the count
                // to 1 at once. The sliding task drops it to 0 when its dispatcher fires, and the
                // callback runs then.
                for (i in 0..last) {
                    val task = this.tasks[i]
                    if (!task.sliding) {
                        this.countDown()
                    } else {
                        // Count this task down once its slide has finished
                        task.dispatcher.addOnce(object : EventListener<Any?> {
                            override fun onEvent(value: Any?) {
                                countDown()
                            }
                        })
                    }
                }
            }
        }
    }

    fun start() {
        if (this.myRunning) {
            throw Error("Already running")
        } else {
            // onStart runs before the tasks are read, so tasks it adds are played; validate lays
            // out the box before the slides begin.
            this.onStart()
            this.myRunning = true
            this.invalidate()
            this.validate()
            val n = this.tasks.size
            for (i in 0 until n) {
                val task = this.tasks[i]
                task.box = this
                task.setDirection(1)
                task.play()
            }
        }
    }

    /** Whether the runner is started (isRunning). */
    fun isStarted(): Boolean = isRunning

    /** A paused game is not ticked. */
    var isPaused = false

    /** One step of the game on the render thread; the slides run on their own. */
    open fun tick() {
    }

    /** Closes the runner: the callback runs once its outgoing slides have ended (stopWithCallback). */
    fun close(callback: () -> Unit) = stopWithCallback(callback)

    /** Dispatched when the runner stops (signal). */
    fun finishSignal(): EventSignal = signal
}
