package rs.core.thread

import app.thread.Clock

/**
 * Calls [block] once on the creating thread's next turn after any number of invalidate() calls;
 * flush() calls it at once when invalidated.
 */
class Invalidator(private val block: () -> Unit, val name: String) {
    private val thread: ThreadController = Clock.threadController
    private var invalid = false

    fun invalidate() {
        if (invalid) return
        invalid = true
        thread.post { flush() }
    }

    fun flush() {
        if (!invalid) return
        invalid = false
        block()
    }

    override fun toString(): String = name
}
