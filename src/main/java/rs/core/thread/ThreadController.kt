package rs.core.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger

/** Runs code on the thread of one Looper: at once when already there, else queued to it. */
class ThreadController(val looper: Looper) {
    private val handler = Handler(looper)
    private val pendingCount = AtomicInteger()

    val isOnThread: Boolean
        get() = Looper.myLooper() === looper

    /** True while code posted to the thread still waits to run. */
    val isBusy: Boolean
        get() = pendingCount.get() > 0

    val isDisposed: Boolean
        get() = !looper.thread.isAlive

    fun checkThread() {
        check(isOnThread) { "Wrong thread: ${Thread.currentThread().name}, expected ${looper.thread.name}" }
    }

    /** Queues the block to the thread, even when called there. */
    fun post(block: () -> Unit) {
        pendingCount.incrementAndGet()
        handler.post {
            pendingCount.decrementAndGet()
            block()
        }
    }

    fun runOn(block: () -> Unit) {
        if (isOnThread) {
            block()
        } else {
            post(block)
        }
    }
}
