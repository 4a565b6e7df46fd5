package rs.core.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs code on the thread of one Looper: at once when already there, else queued to it. Posted
 * blocks wait in a queue that the thread drains in order; flush runs them early, clear drops them.
 * With [ahead], the thread takes each posted block before the messages already waiting on its
 * Looper, as a thread of its own would have run it by then (a stand-in's thread that shares a Looper).
 */
class ThreadController(val looper: Looper, private val ahead: Boolean = false) {
    private val handler = Handler(looper)
    private val queue = ConcurrentLinkedQueue<() -> Unit>()
    private val runNext = Runnable { queue.poll()?.invoke() }

    val isOnThread: Boolean
        get() = Looper.myLooper() === looper

    /** True while code posted to the thread still waits to run. */
    val isBusy: Boolean
        get() = !queue.isEmpty()

    private var disposed = false

    val isDisposed: Boolean
        get() = disposed || !looper.thread.isAlive

    fun checkThread() {
        check(isOnThread) { "Wrong thread: ${Thread.currentThread().name}, expected ${looper.thread.name}" }
    }

    fun assertThread() = checkThread()

    /** Queues the runnable to the thread, like post. */
    fun queue(runnable: runtime.MpRunnable) = post { runnable.run() }

    /** Queues the block to the thread, even when called there. */
    fun post(block: () -> Unit) {
        if (disposed) return
        queue.add(block)
        if (ahead) handler.postAtFrontOfQueue(runNext) else handler.post(runNext)
    }

    /** Runs the block on the thread after delayMs; it does not wait in the queue, so flush and clear leave it. */
    fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed(block, delayMs)
    }

    fun runOn(block: () -> Unit) {
        if (isOnThread) {
            block()
        } else {
            post(block)
        }
    }

    /** Runs every queued block now, blocks queued meanwhile included. */
    fun flush() {
        checkThread()
        while (true) {
            val block = queue.poll() ?: return
            block()
        }
    }

    /** The thread's dispatcher: this controller, as scripts name it. */
    fun dispatcher(): ThreadController = this

    /** Drops the queued blocks (clear). */
    fun reset() = clear()

    /** Drops the queued blocks. */
    fun clear() {
        queue.clear()
        handler.removeCallbacks(runNext)
    }

    /**
     * Drops the queued blocks and takes no more; with quitLooper the thread's looper also quits
     * after its current work, unless it is the main looper (a stand-in's thread that shares it).
     */
    fun dispose(quitLooper: Boolean) {
        disposed = true
        clear()
        if (quitLooper && looper !== Looper.getMainLooper()) looper.quitSafely()
    }

    private val timer = Timer()

    fun timer(): Timer = timer

    /** The thread's timer: validate() runs the work waiting for the thread now, on the thread. */
    inner class Timer {
        fun validate() = runOn { flush() }
    }

    /** Runs the block on the main thread: at once when called there, else posted to it. */
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() === Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}

/** A thread's queue of blocks, as scripts name their thread controller. */
typealias ThreadDispatcher = ThreadController
