package script

import callback.ScriptCallback
import rs.core.event.Signal
import time.Ticker

/**
 * A step of scripted behaviour (an actor's walk, a scene, a delay). [start] runs it; it is ticked
 * by its [ticker] when one is set, else by whoever owns it ([tick]), until it calls [finish] or is
 * cancelled. A script may run one sub-script at a time ([addScript]); the sub-script is ticked
 * with its parent and reports back through [onSubScriptFinish] and its callback.
 */
abstract class Script {
    /** The script that runs this one as its sub-script. */
    var parent: Script? = null
        private set

    /** The object this script works on (an actor), set by [attach]. */
    var subject: Any? = null

    /** The sub-script now running, if any. */
    var subScript: Script? = null
        private set

    /** The script that runs now: the innermost of the scripts this one runs, or this one. */
    open val current: Script
        get() = subScript?.current ?: this

    /** Dispatched with this script when it finishes, cancelled or not. */
    val onFinishSignal = Signal<Script>()

    var isStarted = false
        private set
    var isRunning = false
        private set
    var isCancelled = false
        private set

    private var finished = false

    private var isInitialized = false

    /** False while paused; a paused script is not ticked. */
    var isPlay = true
        private set

    /** Set on scripts run in play simulation (no real time passes). */
    var isPlaySimulation = false

    /** When set, the script subscribes to this ticker while it runs and ticks itself. */
    var ticker: Ticker? = null
        set(value) {
            if (field === value) return
            if (isRunning) field?.onTick?.remove(onTickerTick)
            field = value
            if (isRunning) value?.onTick?.add(onTickerTick)
        }

    private var subScriptCallback: ScriptCallback? = null

    private val onTickerTick: (Any?) -> Unit = { value ->
        tick((value as? Long) ?: 0L)
    }

    open fun isFinished(): Boolean = finished

    fun isPaused(): Boolean = !isPlay

    /** A script whose start has been called but which is paused or not yet running. */
    fun isSuspended(): Boolean = !isRunning || !isPlay

    fun attach(subject: Any) {
        this.subject = subject
    }

    open fun start() {
        if (isRunning) return
        isStarted = true
        isRunning = true
        isCancelled = false
        finished = false
        if (!isInitialized) {
            isInitialized = true
            doInit()
        }
        ticker?.onTick?.add(onTickerTick)
        sceneName()?.let { rs.core.log("Scene start: $it") }
        onStart()
    }

    /** The name a scene is logged by when it starts and finishes; null for scripts that are not scenes. */
    protected open fun sceneName(): String? = null

    fun tick(delta: Long) {
        if (!isRunning || !isPlay) return
        doTick(delta)
        val sub = subScript
        if (isRunning && sub != null && sub.ticker == null) {
            sub.tick(delta)
        }
    }

    /** Ends the script; the finish hooks and [onFinishSignal] run once. */
    open fun finish() {
        if (!isRunning) return
        isRunning = false
        finished = true
        ticker?.onTick?.remove(onTickerTick)
        subScript?.cancel()
        doFinish()
        sceneName()?.let { rs.core.log("Scene finish: $it" + if (isCancelled) " (cancelled)" else "") }
        onFinishSignal.dispatch(this)
        onFinishCallback?.invoke(this)
    }

    /** Stops the script before its end (cancel). */
    fun stop() = cancel()

    /** Stops the script before its end; it finishes with [isCancelled] set. */
    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    /** Cancels the running sub-script and returns the script to its initial state. */
    open fun reset() {
        subScript?.cancel()
        onReset()
    }

    fun dispose() {
        cancel()
        onFinishSignal.removeAll()
        ticker = null
        onDispose()
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        subScript?.setPlay(play)
        setPlaybackState(!play)
    }

    /**
     * Runs [script] as this script's sub-script, in place of any running one; [callback] is called
     * when it finishes, before [onSubScriptFinish].
     */
    open fun addScript(script: Script, callback: ScriptCallback? = null) {
        subScript?.cancel()
        script.parent = this
        if (script.subject == null) script.subject = subject
        subScript = script
        subScriptCallback = callback
        script.onFinishSignal.addOnce { _: Any? -> handleSubScriptFinish(script) }
        script.setPlay(isPlay)
        script.start()
    }

    private fun handleSubScriptFinish(script: Script) {
        if (subScript !== script) return
        val callback = subScriptCallback
        subScript = null
        subScriptCallback = null
        callback?.onFinish(script)
        onSubScriptFinish(script)
    }

    /** Called after a sub-script finished. */
    protected open fun onSubScriptFinish(subScript: Script) {}

    /** Runs once, before the first start. */
    protected open fun doInit() {}

    protected open fun onStart() {}

    /** Advances the script by [delta] milliseconds. */
    protected open fun doTick(delta: Long) {}

    /** Runs when the script finishes or is cancelled. */
    protected open fun doFinish() {}

    protected open fun onReset() {}

    protected open fun onDispose() {}

    /** Runs when the script is paused (true) or resumed (false). */
    protected open fun setPlaybackState(paused: Boolean) {}

    /** Called once the script has finished, after [onFinishSignal]. */
    var onFinishCallback: ((Script) -> Unit)? = null
}
