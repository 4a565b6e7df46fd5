package app.preload

import rs.core.task.RsTask

/** Writes a screenshot of the window to a file; made by the native UI (WindowController.exportScreenshotTask). */
abstract class ScreenshotTask : RsTask() {
    private var inBackground = false

    /** The written file's url, once the task finished. */
    var url: String? = null
        protected set

    /** The file is written off the main thread. */
    fun setBackground(value: Boolean) {
        inBackground = value
    }

    fun isBackground(): Boolean = inBackground
}
