/*
 * Finishes a task once a set time has passed. doStart records the clock time and starts a Timer
 * built with durationMillis. When the timer completes, its handler writes the elapsed time into
 * the label and calls done. doFinish stops the timer and removes the handler.
 */
package rs.core.task

import rs.core.event.EventListener
import time.Timer
import time.Clock

/**
 * Simple task that finishes once its target time has elapsed.
 */
class ElapsedTimeTask(val durationMillis: Long) : RsTask() {

    private val timer: Timer = Timer(durationMillis, 1)
    private var startMillis: Long = 0

    private val timerHandler = object : EventListener<Timer> {
        override fun onEvent(event: Timer) {
            // Measured from startMillis set in doStart, so the label shows real elapsed time, e.g.
            // "1003/1000" if the timer fires 3 ms late.
            val timeOffset = Clock.now() - startMillis
            label = "debug, time=$timeOffset/$durationMillis"
            done()
        }
    }

    init {
        timer.completeSignal.add(timerHandler)
        isProgressable = true
    }

    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.completeSignal.remove(timerHandler)
    }

    override fun doStart() {
        startMillis = Clock.now()
        timer.start()
    }

    override fun toString(): String {
        return "${super.toString()}, millis=$durationMillis"
    }
}
