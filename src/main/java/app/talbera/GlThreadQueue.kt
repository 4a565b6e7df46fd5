/*
 * Sends work to a GLSurfaceView's GL thread through queueEvent. When the work runs, it checks
 * whether the render thread known to ThreadController is alive. If the work is off that thread and
 * the thread is dead, the work is parked in pendingTasks. setRenderThread later replays parked
 * work in order. Exceptions from the work mark the controller failed and are rethrown.
 */
package app.talbera

import android.opengl.GLSurfaceView
import app.task.Task
import app.thread.ThreadController
import rs.core.severe

class GlThreadQueue(
    private val glView: GLSurfaceView,
) : ThreadController() {
    // Work that arrived while the render thread was dead; replayed when a new thread is set
    private val pendingTasks = ArrayList<() -> Unit>()

    private fun runOrQueue(lambda: () -> Unit) {
        // On the render thread itself the liveness check is skipped.
        if (!isCurrentThread()) {
            val t = renderThread()
            if (!t.isAlive) {
                severe("ThreadController thread is not alive. Skipped queued code execution.")
                pendingTasks.add(lambda)
                return
            }
        }
        try {
            lambda()
        } catch (e: Exception) {
            setFailed(true)
            throw e
        }
    }

    private fun runOrQueueRunnable(runnable: Task) {
        if (!isCurrentThread()) {
            val t = renderThread()
            if (!t.isAlive) {
                severe("ThreadController thread is not alive. Skipped queued code execution.")
                pendingTasks.add { runRunnable(runnable) }
                return
            }
        }
        try {
            runnable.run()
        } catch (e: Exception) {
            setFailed(true)
            throw e
        }
    }

    private fun runRunnable(runnable: Task): Unit = runnable.run()

    override fun queueLambda(lambda: () -> Unit) {
        val task: () -> Unit = { runOrQueue(lambda) }
        glView.queueEvent { task() }
    }

    override fun queueRunnable(runnable: Task) {
        val task: () -> Unit = { runOrQueueRunnable(runnable) }
        glView.queueEvent { task() }
    }

    override fun setRenderThread(value: Thread) {
        super.setRenderThread(value)

        // The list is copied and cleared first, so the loop does not run over a list that is being
        // changed. Replayed tasks run directly on the caller's thread, without setting the failure
        // flag.
        val tasks = pendingTasks.toTypedArray()
        pendingTasks.clear()
        for (task in tasks) {
            task()
        }
    }
}
