package platform

import android.os.Handler
import android.os.Looper

/**
 * Retries an action after a failure: each time it is enabled it runs the action once on the main
 * thread after a delay that grows with counter (the number of runs so far; the last delay
 * repeats). Disabling cancels a pending run.
 */
class AutoRepeater(private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val delays = intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200)
    private val tick = Runnable {
        isEnabled = false
        counter++
        action()
    }

    var counter = 0
        private set

    var isEnabled = false
        set(value) {
            if (field == value) return
            field = value
            handler.removeCallbacks(tick)
            if (value) handler.postDelayed(tick, delays[minOf(counter, delays.size - 1)] * 1000L)
        }
}
