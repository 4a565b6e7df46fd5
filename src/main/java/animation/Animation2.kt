package animation

/**
 * An animation that runs for duration ms once started. A cancelled run tells its listeners
 * onAnimationCancel, then onAnimationEnd (cancelled stays true until the next start); a run that
 * completes tells onAnimationEnd only.
 */
abstract class Animation2 {
    private val listeners = ArrayList<AnimationListener>()

    var duration: Long = 300L

    var isRunning = false
        private set

    /** True when the last run was cancelled. */
    var cancelled = false
        private set

    fun addListener(listener: AnimationListener) {
        listeners.add(listener)
    }

    fun start() {
        if (isRunning) cancel()
        cancelled = false
        isRunning = true
        for (l in listeners.toList()) l.onAnimationStart(this)
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        cancelled = true
        isRunning = false
        doCancel()
        for (l in listeners.toList()) l.onAnimationCancel(this)
        for (l in listeners.toList()) l.onAnimationEnd(this)
    }

    /** Cancels a running animation and drops the listeners. */
    open fun dispose() {
        cancel()
        listeners.clear()
    }

    /** Called by the animation when its run completes. */
    protected fun finish() {
        if (!isRunning) return
        isRunning = false
        for (l in listeners.toList()) l.onAnimationEnd(this)
    }

    protected abstract fun doStart()

    protected abstract fun doCancel()
}
