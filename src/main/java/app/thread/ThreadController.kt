package app.thread

import app.task.Task

/**
 * A render thread's work queue: code is queued to the thread ([queueLambda], [queueRunnable], or
 * [post] and [queueEvent], their other names), and the thread that runs it is set once it is known.
 * Code that fails there marks the controller failed.
 */
abstract class ThreadController {
    private var renderThread: Thread? = null

    var isFailed = false
        private set

    abstract fun queueLambda(lambda: () -> Unit)

    abstract fun queueRunnable(runnable: Task)

    open fun setRenderThread(value: Thread) {
        renderThread = value
    }

    fun renderThread(): Thread = checkNotNull(renderThread) { "render thread not set" }

    fun isCurrentThread(): Boolean = Thread.currentThread() === renderThread

    fun setFailed(value: Boolean) {
        isFailed = value
    }

    fun post(block: () -> Unit) = queueLambda(block)

    fun queueEvent(block: () -> Unit) = queueLambda(block)
}
