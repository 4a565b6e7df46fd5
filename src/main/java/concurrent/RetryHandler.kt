package concurrent

import app.thread.Clock
import rs.core.p

/**
 * Runs [action] again after a failure, on the main thread, waiting longer after each retry
 * (10 s, doubling, at most 5 min). [cancel] drops a pending retry and starts the delays anew.
 */
class RetryHandler(private val action: () -> Unit) {
    var name: String? = null

    private var enabled = false
    private var attempt = 0
    private var generation = 0

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) cancel()
    }

    fun scheduleRetry() {
        if (!enabled) return
        val delay = (FIRST_DELAY_MS shl attempt.coerceAtMost(5)).coerceAtMost(MAX_DELAY_MS)
        attempt++
        val scheduled = generation
        p("RetryHandler($name).scheduleRetry(), delay=$delay")
        Clock.mainThread.postDelayed({
            if (enabled && scheduled == generation) action()
        }, delay)
    }

    fun cancel() {
        generation++
        attempt = 0
    }

    companion object {
        private const val FIRST_DELAY_MS = 10_000L
        private const val MAX_DELAY_MS = 300_000L
    }
}
