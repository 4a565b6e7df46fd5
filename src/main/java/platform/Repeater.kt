package platform

import android.os.Handler
import android.os.Looper

/**
 * Runs its action again and again on the main thread after growing delays (seconds, set by
 * setDelays; the last delay repeats). reset() starts the schedule again from the first delay.
 */
class Repeater(private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var delays = intArrayOf(1)
    private var index = 0
    private val tick = Runnable {
        action()
        if (index < delays.size - 1) index++
        schedule()
    }

    fun setDelays(value: IntArray) {
        delays = value
        index = minOf(index, value.size - 1)
    }

    fun reset() {
        handler.removeCallbacks(tick)
        index = 0
        schedule()
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        handler.postDelayed(tick, delays[index] * 1000L)
    }
}
