package time

import android.os.Handler
import android.os.Looper
import rs.core.event.EventSignal

/**
 * Ticks every delay milliseconds on the thread that created it. With a repeat count it stops
 * after that many ticks and dispatches completeSignal with itself; with 0 it runs until stopped.
 */
class Timer(var delay: Long, val repeatCount: Int = 0) {
    val completeSignal = EventSignal()

    var isRunning = false
        private set

    private var tickCount = 0
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val tick = Runnable { onTick() }

    fun start() {
        if (isRunning) {
            return
        }
        isRunning = true
        tickCount = 0
        handler.postDelayed(tick, delay)
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(tick)
    }

    private fun onTick() {
        tickCount++
        if (repeatCount != 0 && tickCount >= repeatCount) {
            stop()
            completeSignal.dispatch(this)
            return
        }
        handler.postDelayed(tick, delay)
    }
}
