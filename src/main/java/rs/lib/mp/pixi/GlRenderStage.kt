/*
 * Drives one GL frame per tick and pauses that loop. tick returns early until an asset loader is
 * set and while the thread controller is disposed. Otherwise it runs the queued frame-start tasks,
 * updates the stage, renders the batch, runs the frame-end tasks, fires the frame-end and
 * post-render signals and advances the clock. Work from other code reaches the two task lists only
 * through threadController.post. While paused, a timer sets skipFrame, so the next tick dispatches
 * skipFrameEvent instead of drawing, and paused time is left out of the clock. Subclasses supply
 * the texture manager and the post-render test, and set renderBatch and threadController before
 * ticks begin.
 */
package rs.lib.mp.pixi

import device.Device
import geometry.Rect2
import gl.AssetLoader
import gl.Gl
import gl.RenderState
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import rs.core.thread.ThreadController
import app.thread.Clock
import runtime.MpRunnable
import time.Ticker
import time.Timer
import update.UpdateHandler

abstract class GlRenderStage {
    var name: String
    var changeEvent = EventSignal()
    val renderEvent = EventSignal()
    private val postRenderEvent = EventSignal()
    private val resizeEvent = EventSignal()
    val skipFrameEvent = EventSignal()
    val frameEndEvent = EventSignal()
    /**
     * Starts as identity. setViewSize overwrites four entries of this same array in place.
     */
    var projectionMatrix = MatrixUtils.identityMat4()
        private set
    @get:JvmName("stageValue")
    lateinit var stage: RenderStage

    /** Whether the stage has been set. */
    fun isStageInitialized(): Boolean = this::stage.isInitialized

    /** The scale of the UI textures the stage loads (its dpi). */
    val uiDpi get() = stage.touchSystem.theme
    lateinit var renderBatch: BatchRenderer
        protected set
    /**
     * The subclass's manager is created on the first getTextureManager call, not at construction.
     */
    private val textureManagerLazy = lazy { createTextureManager() }
    val clock = Ticker()

    /** The frame ticker ([clock]), as the HUD effects name it. */
    val ticker: Ticker get() = clock
    private val tickTimer = lazy { createTicker() }
    var zoom: Float = 1f
    lateinit var threadController: ThreadController
        protected set
    var tmpMatrix: FloatArray? = null
    var touchDispatcher: Rect2? = null
    private var updateHandler: UpdateHandler? = null
    private var assetLoader: AssetLoader? = null
    private var active: Boolean = false
    private var skipFrame: Boolean = false
    private var paused: Boolean = false
    var isFrozen: Boolean = false
    /**
     * Keeps frameDurationMs in step with the rate: 60 gives 1000/60 = 16.67, truncated to 16 ms.
     * Setting the same value again does nothing.
     */
    var frameRate: Int = 50
        set(value) {
            if (field == value) return
            field = value
            this.frameDurationMs = (1000f / value).toLong()
        }
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var redrawRequested: Boolean = false
    private var disposed: Boolean = false
    /**
     * Zero marks that no tick has run yet, so the first tick sets the clock and measures no
     * elapsed time.
     */
    private var lastTickTime: Long = 0L
    /**
     * pauseStartTime is the moment of the last setPaused(true), or 0 when no pause is open.
     * totalPauseTime sums every closed pause and is subtracted from the time in tick.
     */
    private var pauseStartTime: Long = 0L
    private var totalPauseTime: Long = 0L
    /**
     * Milliseconds and ticks counted toward the next fps sample; both reset once the window
     * reaches 1000 ms.
     */
    private var fpsWindowMs: Int = 0
    private var fpsFrameCount: Int = 0
    private var frameDurationMs: Long = 0L
    var frameCounter: Int = 0
    private var fps = 0
    private var initTime: Long = -1
    private val frameStartTasks = ArrayList<() -> Unit>()
    private val frameEndTasks = ArrayList<() -> Unit>()
    val tweens = RenderState()

    constructor(name: String) {
        this.name = name
        // Attaches the pause-timer listener from the main thread, the thread that setPaused also
        // requires.
        Clock.mainThread.post { this.requestTickerHook() }
    }

    private fun requestTickerHook() {
        val ticker = tickTimer.value
        val eventSignal: EventSignal = ticker.onTick
        val listener: EventListener<Timer> = tickListener
        eventSignal.add(listener)
    }

    private fun createTicker(): Timer {
        return Timer(2000L, 1)
    }

    abstract fun createTextureManager(): MpTextureManager

    /**
     * Called only from lambdas posted to threadController, so the list grows when that queue runs,
     * not at the caller's call.
     */
    private fun addPendingFrameStartTask(task: () -> Unit) {
        this.frameStartTasks.add(task)
    }

    private fun addFrameEndTask(task: () -> Unit) {
        this.frameEndTasks.add(task)
    }

    private fun addFrameStartTask(task: () -> Unit) {
        this.frameStartTasks.add(task)
    }

    abstract fun isPostRenderRequired(): Boolean

    abstract fun invalidate()

    private fun runRunnable(runnable: MpRunnable) {
        runnable.run()
    }


    fun getResizeEventSignal(): EventSignal {
        return this.resizeEvent
    }


    fun getPostRenderEventSignal(): EventSignal {
        return this.postRenderEvent
    }


    fun getTextureManager(): MpTextureManager {
        return this.textureManagerLazy.value
    }


    fun getBatchCapacity(): Int {
        return this.renderBatch.getLastQuadCount()
    }


    fun getDrawCallCount(): Int {
        return this.renderBatch.getLastDrawCount()
    }


    fun isDisposed(): Boolean {
        return this.disposed
    }


    fun isRedrawRequested(): Boolean {
        return this.redrawRequested
    }


    fun isActive(): Boolean {
        return this.active
    }


    /**
     * With no GL context required, this is always true. Otherwise a loader must be set and not
     * still loading.
     */
    fun isAssetsLoaded(): Boolean {
        if (!Device.requiresGlContext()) {
            return true
        }
        val assetLoader = this.assetLoader
        return assetLoader != null && !assetLoader.isLoading()
    }

    /**
     * Compares the controller objects by identity, not by equality.
     */
    private fun isOnGlThread(): Boolean {
        val currentThread = Clock.threadController
        return this.threadController === currentThread
    }


    fun getFps(): Int {
        return this.fps
    }


    fun getViewWidth(): Int {
        return this.viewWidth
    }


    fun getViewHeight(): Int {
        return this.viewHeight
    }


    /**
     * Bytes to megabytes: 3145728 bytes gives 3.0.
     */
    fun getTextureMemoryMb() = getTextureManager().memoryUsage / 1024 / 1024.0

    /**
     * Must run on the main thread. Resuming clears any pending skip, stops the timer and adds the
     * pause length: paused at 10000 and resumed at 12500 adds 2500 ms. A second setPaused(true)
     * moves the start forward, and a resume with no open pause adds nothing.
     */
    fun setPaused(z: Boolean) {
        Clock.mainThread.checkThread()
        if (z) {
            this.pauseStartTime = time.Clock.now()
        } else {
            this.skipFrame = false
            this.tickTimer.value.stop()
            if (this.pauseStartTime != 0L) {
                this.totalPauseTime += time.Clock.now() - this.pauseStartTime
                this.pauseStartTime = 0L
            }
            p("totalPauseTime=" + this.totalPauseTime)
            if (this.totalPauseTime < 0) {
                severe("negative totalPauseTime=" + this.totalPauseTime)
            }
        }
        this.paused = z
    }

    fun onResumeHook() {
    }

    /**
     * Drops queued tasks unrun and detaches the pause listener, so the timer no longer sets
     * skipFrame.
     */
    open fun dispose() {
        this.frameStartTasks.clear()
        this.frameEndTasks.clear()
        this.clock.dispose()
        this.disposed = true
        this.tickTimer.value.onTick.remove(this.tickListener)
        this.tweens.dispose()
    }

    // Each tick of the pause timer requests a skipped frame.
    private val tickListener: EventListener<Timer> =
        object : EventListener<Timer> {
            fun onTick(tick: Timer) {
                skipFrame = true
            }

            override fun onEvent(value: Timer) {
                onTick(value)
            }
        }

    fun tick() {
        if (this.threadController.isDisposed || this.assetLoader == null) {
            return
        }
        // While paused, the timer is started only when no skip is pending and it is not already
        // running.
        if (this.paused && !this.skipFrame && !this.tickTimer.value.isRunning) {
            this.tickTimer.value.start()
        }
        // A skipped frame returns before the clock, the tasks or the stage are touched, so
        // lastTickTime keeps its old value.
        if (this.skipFrame) {
            this.skipFrame = false
            this.skipFrameEvent.dispatch()
            return
        }
        // Time excluding the periods spent paused
        val currentMs = time.Clock.now() - this.totalPauseTime
        var frameDt = 0L
        if (this.lastTickTime == 0L) {
            this.lastTickTime = currentMs
            this.clock.time = currentMs
        } else {
            frameDt = currentMs - this.lastTickTime
            // Negative steps are clamped to 0, so the stage and the clock never move backwards.
            if (frameDt < 0L) frameDt = 0L
            this.lastTickTime = currentMs
            this.fpsWindowMs += frameDt.toInt()
            // With 20 ms ticks the window fills every 50 ticks and fps becomes 50. The very first
            // sample reads 49, because the first tick adds no time and the count is taken before
            // this tick's increment.
            if (this.fpsWindowMs >= 1000) {
                this.fps = this.fpsFrameCount
                this.fpsFrameCount = 0
                this.fpsWindowMs = 0
            }
            this.fpsFrameCount++
            this.clock.time = currentMs
        }
        // Only the tasks present at loop start are run and then removed. Anything appended later
        // stays for a later tick.
        val pendingTaskCount = this.frameStartTasks.size
        if (pendingTaskCount != 0) {
            for (index in 0 until pendingTaskCount) {
                this.frameStartTasks[index].invoke()
            }
            this.frameStartTasks.subList(0, pendingTaskCount).clear()
        }
        // stage must be set before the first full tick; reading an unset lateinit throws.
        val stage = checkNotNull(this.stage)
        getTextureManager().onCleanup()
        stage.frameUpdate(frameDt)
        this.renderBatch.renderFrame()
        val endTaskCount = this.frameEndTasks.size
        if (endTaskCount != 0) {
            for (index in 0 until endTaskCount) {
                this.frameEndTasks[index].invoke()
            }
            this.frameEndTasks.subList(0, endTaskCount).clear()
        }
        this.frameEndEvent.dispatch()
        if (isPostRenderRequired()) {
            this.postRenderEvent.dispatch()
        }
        // The clock advances by the same frameDt the stage was updated with, after rendering.
        this.clock.tick(frameDt)
        // A task queued this frame through post only joins a list when that queue runs, so it runs
        // in a later tick's task loop.
        this.threadController.flush()
    }

    fun releaseTextures() {
        getTextureManager().disposeAll()
    }


    /** Draws the whole stage now, outside the frame loop (a screenshot's frame). */
    fun render() {
        renderDisplayObject(stage)
    }

    /**
     * The batch is flushed even when the object is not visible, so earlier queued draws still go
     * out.
     */
    fun renderDisplayObject(dob: DisplayObject) {
        if (dob.isWorldVisible) {
            this.renderBatch.drawDisplayObject(dob)
        }
        this.renderBatch.flush()
    }

    /**
     * Same size returns early, so stage resize, viewport and resizeEvent happen only on a change.
     * For 800x600, x=0 maps to -1 and x=800 to 1, while y=0 maps to 1 and y=600 to -1.
     */
    fun setViewSize(width: Int, height: Int) {
        if (this.viewWidth == width && this.viewHeight == height) return
        this.viewWidth = width
        this.viewHeight = height
        // Maps pixel coordinates to clip space with the origin at the top left
        this.projectionMatrix[0] = 2.0f / width
        this.projectionMatrix[5] = -2.0f / height
        this.projectionMatrix[12] = -1f
        this.projectionMatrix[13] = 1f
        this.stage.setSize(width, height)
        Gl.glViewport(0, 0, width, height)
        this.resizeEvent.dispatch()
    }

    fun clearRedrawRequest() {
        this.redrawRequested = false
    }

    fun setAssetLoader(loader: AssetLoader?) {
        this.assetLoader = loader
    }

    fun setUpdateHandler(handler: UpdateHandler?) {
        this.updateHandler = handler
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setSkipFrame(skip: Boolean) {
        this.skipFrame = skip
    }

    fun requestRedraw() {
        this.redrawRequested = true
    }

    /**
     * Also restarts frameCounter at 0.
     */
    protected fun resetSurface() {
        GlResources.reset()
        this.frameCounter = 0
    }

    fun checkGlThread(from: String) {
        if (!isOnGlThread()) {
            throw RuntimeException("$from Wrong GL thread")
        }
    }

    /**
     * Runs inline only on the GL thread with assets loaded. Otherwise it waits for a later frame
     * start, even on the GL thread while assets load. tick does nothing until a loader is set, so
     * such tasks wait for it too.
     */
    fun runOnGlThread(lambda: () -> Unit) {
        if (isOnGlThread() && isAssetsLoaded()) {
            lambda.invoke()
        } else {
            this.threadController.post { addPendingFrameStartTask(lambda) }
        }
    }

    /**
     * Always deferred to a later frame end, even when called on the GL thread.
     */
    fun postFrameEndTask(lambda: () -> Unit) {
        threadController.post { addFrameEndTask(lambda) }
    }

    fun postRunnable(runnable: MpRunnable) {
        postFrameEndTask { runRunnable(runnable) }
    }


    fun postFrameStartTask(lambda: () -> Unit) {
        threadController.post { addFrameStartTask(lambda) }
    }

    companion object {
    }

    /** Runs the runnable on the GL thread, after what is queued already. */
    fun queueEvent(runnable: Runnable) {
        // Runs straight from the controller's queue, not through the frame task lists, so it does
        // not wait for a tick.
        threadController.post { runnable.run() }
    }

    /** The texture the current frame is drawn into, the size of the view. */
    val frameTexture: MpTexture by lazy { MpTexture("frame", getTextureManager(), viewWidth, viewHeight, 4, 0, 0) }

    /** The stage (callers' call form of stage). */
    fun getStage(): RenderStage = stage
    /** The engine's thread: its [FrameThread.timer] ticks every frame. */
    val thread = FrameThread()

    /**
     * Its timer is the stage's own clock, not a separate ticker.
     */
    inner class FrameThread {
        val timer: Ticker get() = clock
    }

    /** The GL side is up: the renderer has its stage. */
    fun isReady(): Boolean = isStageInitialized()

    /** A game started over the stage: a frame is drawn for it. */
    fun onGameStart() = requestRedraw()

    /** A game ended: a frame is drawn without it. */
    fun onGameEnd() = requestRedraw()
}
