package controller

import app.preload.AppWindow
import rs.core.event.EventSignal

/**
 * The cloud tip of a window (the startup tip shows it): runs in the requested mode from start()
 * until stop(), which dispatches disposeEvent.
 */
class CloudProvider(private val win: AppWindow) {
    val disposeEvent = EventSignal()

    private var requestedMode = 0
    private var isRunning = false

    fun setRequestedMode(mode: Int) {
        requestedMode = mode
    }

    fun start() {
        isRunning = true
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        disposeEvent.dispatch()
    }
}
