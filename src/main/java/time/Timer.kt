package time

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.core.event.EventSignal

/**
 * Ticks every delay milliseconds on the thread that created it, dispatching onTick with itself.
 * With a repeat count it stops after that many ticks and dispatches completeSignal with itself;
 * with 0 it runs until stopped. A new delay applies from the next scheduled tick.
 */
class Timer(var delay: Long, val repeatCount: Int = 0) {
    val uin: Int = nextUin++

    val onTick = EventSignal()
    val completeSignal = EventSignal()

    /** Free for the owner's use. */
    var tag: Any? = null

    var isRunning = false
        private set

    /** Milliseconds between the last tick and the one before it, or the start. */
    var deltaMs = 0L
        private set

    private var tickCount = 0
    private var lastTickTime = 0L
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val tickRunnable = Runnable { handleTick() }

    /** [onTick] under the name the landscapes' parts use. */
    val tick: EventSignal get() = onTick

    fun start() {
        if (isRunning) {
            return
        }
        isRunning = true
        tickCount = 0
        lastTickTime = SystemClock.uptimeMillis()
        handler.postDelayed(tickRunnable, delay)
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(tickRunnable)
    }

    /** Starts the countdown again from the full delay. */
    fun reset() {
        stop()
        start()
    }

    fun setPaused(paused: Boolean) {
        if (paused) {
            stop()
        } else {
            start()
        }
    }

    private fun handleTick() {
        val time = SystemClock.uptimeMillis()
        deltaMs = time - lastTickTime
        lastTickTime = time
        tickCount++
        val isLast = repeatCount != 0 && tickCount >= repeatCount
        if (isLast) {
            isRunning = false
        } else {
            handler.postDelayed(tickRunnable, delay)
        }
        onTick.dispatch(this)
        if (isLast) {
            completeSignal.dispatch(this)
        }
    }

    private companion object {
        var nextUin = 1
    }

    // Forms the landscapes' parts call the timer by.
    var period: Long
        get() = delay
        set(value) {
            delay = value
        }

    val tickEvent: EventSignal get() = onTick

    @JvmName("isRunningNow")
    fun isRunning(): Boolean = isRunning

    @JvmName("setDelayFn") fun setDelay(value: Long) { delay = value }

    fun setInterval(value: Long) = setDelay(value)

    fun add(listener: (Nothing) -> Any?) = onTick.add(listener)

    fun remove(listener: (Nothing) -> Any?) = onTick.remove(listener)

    /** Starts or stops the timer. */
    fun setActive(value: Boolean) = if (value) start() else stop()
}
