package app.screen

import rs.lib.mp.pixi.GlRenderStage

/**
 * Counts pause requests on a GL stage: the stage stays paused while more pauses were requested
 * than released.
 */
class RenderLoop(private val renderer: GlRenderStage) {
    private var pauseCount = 0

    fun requestPause() {
        pauseCount++
        if (pauseCount == 1) renderer.setPaused(true)
    }

    fun releasePause() {
        pauseCount--
        if (pauseCount == 0) renderer.setPaused(false)
    }
}
