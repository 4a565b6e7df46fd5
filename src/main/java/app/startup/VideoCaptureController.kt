package app.startup

import rs.core.p

/**
 * Video capture of the window. The tree holds no video encoder for the window's frames, so start()
 * only reports that capture is not available.
 */
class VideoCaptureController(private val win: AndroidWindow) {
    fun start() {
        p("VideoCaptureController.start(), video capture is not available, window=${win.clientItem}")
    }
}
