/*
 * Runs each task once on one Handler. schedule wraps the task in a Pending runnable, kept in a map
 * by task until it runs or is cancelled. Muting takes every posted runnable off the handler and
 * stores the time it had left; unmuting posts each one again for that rest.
 */
package timer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs [ScheduledTask]s after their delay on the thread that made the scheduler. While muted the
 * countdown of every pending task stops, and resumes when unmuted.
 */
class Scheduler {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val pending = LinkedHashMap<ScheduledTask, Pending>()
    private var muted = false
    private var disposed = false

    private inner class Pending(val task: ScheduledTask, var remaining: Long) : Runnable {
        var startTime = 0L

        fun post() {
            startTime = SystemClock.uptimeMillis()
            handler.postDelayed(this, remaining)
        }

        override fun run() {
            // Removed before the task runs, so a task that schedules itself again keeps its new
            // entry.
            pending.remove(task)
            task.run(false)
        }
    }

    fun schedule(task: ScheduledTask) {
        check(!disposed) { "Scheduler is disposed" }
        val p = Pending(task, task.delay)
        pending[task] = p
        if (!muted) p.post()
    }

    fun cancel(task: ScheduledTask) {
        val p = pending.remove(task) ?: return
        handler.removeCallbacks(p)
        task.run(true)
    }

    fun setMuted(muted: Boolean) {
        if (this.muted == muted) return
        this.muted = muted
        for (p in pending.values.toList()) {
            if (muted) {
                handler.removeCallbacks(p)
                // Example: a 1000 ms task muted after 300 ms keeps 700, and unmuting posts it for
                // those 700 ms.
                p.remaining = maxOf(0L, p.remaining - (SystemClock.uptimeMillis() - p.startTime))
            } else {
                p.post()
            }
        }
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        // Iterates a copy because cancel removes from the map; each pending task gets run(true).
        for (task in pending.keys.toList()) cancel(task)
    }
}
