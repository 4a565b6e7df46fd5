package rs.core.thread

import app.thread.Clock

/**
 * Runs [block] on the thread that created it: run() at once, or once later after any number of
 * invalidate() calls (coalesced into one post). Cancel drops a pending run; a disposed task never runs.
 */
class ThreadTask(private val block: () -> Unit, val name: String) {
    private val thread: ThreadController = Clock.threadController
    private var pending = false
    private var disposed = false

    fun invalidate() {
        if (pending || disposed) return
        pending = true
        thread.post {
            if (pending) run()
        }
    }

    fun run() {
        if (disposed) return
        pending = false
        block()
    }

    fun cancel() {
        pending = false
    }

    fun dispose() {
        cancel()
        disposed = true
    }

    override fun toString(): String = name
}
