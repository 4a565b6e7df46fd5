package rs.core.task

import action.Action
import app.thread.Clock
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.thread.ThreadController

/**
 * A unit of work with a life: start, progress, error, finish. It lives on the thread that created
 * it. An error is dispatched first as an error event; a handler may hold the event open and clear
 * the error, and the task then retries, else it finishes with the error once the event completes.
 */
open class RsTask {
    val threadController: ThreadController = Clock.threadController
    val uin: Int = nextUin++

    var name: String? = null
    var label: String? = null
        set(value) {
            if (field == value) return
            field = value
            onLabelChangeSignal.dispatch(TaskEvent(TaskEvent.labelChangeEventName).also { it.target = this })
        }

    var units: Float = Float.NaN
        private set
    var totalUnits: Int = 0
        private set
    var isProgressable = false

    var isRunning = false
        private set
    var isFinished = false
        protected set
    var isCancelled = false
        private set
    var isDisposed = false
        private set

    var error: RsError? = null
    var errorEvent: TaskEvent? = null

    /** Called once the task has finished, before the finish signal's listeners: the task's owner
     * handles the result before a parent task counts the task as finished. */
    var onFinishCallback: ((TaskEvent) -> Unit)? = null

    var parent: RsTask? = null
    val children = mutableListOf<RsTask>()

    val onStartSignal = EventSignal()
    val onProgressSignal = EventSignal()
    val onErrorSignal = EventSignal()
    val onFinishSignal = EventSignal()
    val onLabelChangeSignal = EventSignal()

    /** A finished task may be started again (a watcher reused for a later load): start() clears the finish. */
    var isRestartAllowed = false

    fun start() {
        if (isFinished && isRestartAllowed && !isDisposed) {
            isFinished = false
            isCancelled = false
            error = null
        }
        if (isRunning || isFinished) {
            return
        }
        isRunning = true
        isStarted = true
        onStartSignal.dispatch(TaskEvent(TaskEvent.startEventName).also { it.target = this })
        doStart()
    }

    open fun done() {
        finish()
    }

    open fun errorFinish(error: RsError) {
        if (isFinished) {
            return
        }
        this.error = error
        val event = TaskEvent(TaskEvent.errorEventName)
        event.target = this
        errorEvent = event
        event.completion = Action { onErrorEventComplete() }
        onErrorSignal.dispatch(event)
    }

    fun cancel() {
        if (isFinished) {
            return
        }
        isCancelled = true
        doCancel()
        finish()
    }

    open fun progress(units: Int, totalUnits: Int) {
        this.units = units.toFloat()
        this.totalUnits = totalUnits
        val event = TaskEvent(TaskEvent.progressEventName)
        event.target = this
        event.units = units
        event.totalUnits = totalUnits
        onProgressSignal.dispatch(event)
    }

    fun dispose() {
        if (isDisposed) {
            return
        }
        isDisposed = true
        doDispose()
    }

    fun addChild(task: RsTask) {
        task.parent = this
        children.add(task)
    }

    fun removeChild(task: RsTask) {
        if (children.remove(task)) {
            task.parent = null
        }
    }

    open fun isCancellable(): Boolean = true

    open fun isNeed(): Boolean = false

    open fun doNeed(): Boolean = isNeed()

    /**
     * Passes a child's error event on as this task's own, holding the child's event open until
     * this one completes.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.pendingAsyncResponseCount++
        val event = TaskEvent(TaskEvent.errorEventName)
        event.target = this
        error = childEvent.task.error
        errorEvent = event
        event.completion = Action { childEvent.onAsyncResponseDone() }
        onErrorSignal.dispatch(event)
    }

    private fun onErrorEventComplete() {
        if (isFinished) {
            return
        }
        if (error != null) {
            finish()
        } else {
            doRetry(true)
        }
    }

    private fun finish() {
        if (isFinished) {
            return
        }
        isRunning = false
        isFinished = true
        val event = TaskEvent(TaskEvent.finishEventName)
        event.target = this
        doFinish(event)
        onFinishCallback?.invoke(event)
        onFinishSignal.dispatch(event)
        doAfterFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doAfterFinish() {
    }

    protected open fun doCancel() {
    }

    protected open fun doRetry(isRetry: Boolean) {
    }

    protected open fun doDispose() {
    }

    override fun toString(): String = "${javaClass.simpleName}, name=$name"

    /** A finish callback written as an object; a plain lambda serves too. */
    fun interface FinishCallback : (TaskEvent) -> Unit {
        fun onFinish(event: TaskEvent)

        override fun invoke(event: TaskEvent) = onFinish(event)
    }

    companion object {
        private var nextUin = 1

        /** True for a task that has finished (a missing task has not). */
        fun isFinished(task: RsTask?): Boolean = task?.isFinished == true
    }

    /** Finished without error and without being cancelled. */
    val isSuccess: Boolean
        get() = isFinished && error == null && !isCancelled

    /** True when an error of this task may be offered to the user to retry. */
    var userCanRetryAfterError = false

    /** onFinishCallback, as some callers name it. */
    var onFinishCallbackFun: ((TaskEvent) -> Unit)?
        get() = onFinishCallback
        set(value) {
            onFinishCallback = value
        }

    var isUserCanRetryAfterError: Boolean
        @JvmName("userCanRetryAfterErrorValue") get() = userCanRetryAfterError
        @JvmName("assignUserCanRetryAfterError")
        set(value) {
            userCanRetryAfterError = value
        }

    /** True when the user may cancel this task while it runs (its progress offers a cancel). */
    var isUserCanCancel = false

    /** Set once start() has run. */
    var isStarted = false
        private set

    /** Finish callbacks as other files write them: the same shape as [FinishCallback]. */
    fun interface OnFinishCallback : (TaskEvent) -> Unit {
        fun onFinish(event: TaskEvent)

        override fun invoke(event: TaskEvent) = onFinish(event)
    }

    fun interface FinishListener : (TaskEvent) -> Unit {
        fun onFinish(event: TaskEvent)

        override fun invoke(event: TaskEvent) = onFinish(event)
    }

    fun interface OnFinishListener : (TaskEvent) -> Unit {
        fun onFinish(event: TaskEvent)

        override fun invoke(event: TaskEvent) = onFinish(event)
    }
}
