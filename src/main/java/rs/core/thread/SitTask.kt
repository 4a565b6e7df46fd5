package rs.core.thread

import app.thread.Clock

/**
 * Deferred validation on the creating thread: invalidate marks the state changed and schedules one
 * run of the validate block; several invalidations before it runs give a single run. validate runs
 * the pending block at once.
 */
class SitTask(private val onValidate: () -> Unit, val name: String) {
    private val thread: ThreadController = Clock.threadController
    private var isValid = true

    fun invalidate() {
        if (!isValid) return
        isValid = false
        thread.post { validate() }
    }

    fun validate() {
        if (isValid) return
        isValid = true
        onValidate()
    }

    /** Drops a pending run: the state counts as valid again until the next invalidate. */
    fun cancel() {
        isValid = true
    }
}
