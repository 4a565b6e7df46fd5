package controller

import app.preload.AppWindow

/**
 * The weather overlay of a window in screenshot mode: compact or full, and its tutorial animation
 * (started with start2, stopped with stopTutorial).
 */
class WeatherProvider(private val win: AppWindow) {
    private var isCompact = false
    private var isTutorialRunning = false

    fun setCompact(value: Boolean) {
        isCompact = value
    }

    fun start2() {
        isTutorialRunning = true
    }

    fun stopTutorial() {
        isTutorialRunning = false
    }
}
