package app.common

import time.Timer

/**
 * Retries a failed load: once shown, calls [callback] every [RETRY_DELAY_MS] until stopped.
 * start() resets it to idle, ready to be shown again.
 */
class Tracker(private val callback: () -> Unit) {
    var label: String = ""
    private val timer = Timer(RETRY_DELAY_MS)
    private val tickListener: (Any?) -> Unit = { callback() }

    init {
        timer.onTick.add(tickListener)
    }

    fun isActive(): Boolean = timer.isRunning

    fun show() {
        timer.start()
    }

    fun start() {
        timer.stop()
        timer.reset()
    }

    fun stop() {
        timer.stop()
    }

    fun dispose() {
        timer.onTick.remove(tickListener)
        timer.stop()
    }

    companion object {
        const val RETRY_DELAY_MS = 10000L
    }
}
