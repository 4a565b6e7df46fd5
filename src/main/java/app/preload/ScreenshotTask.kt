package app.preload

import rs.core.task.RsTask

/** Writes a screenshot of the window to a file; made by the native UI (WindowController.exportScreenshotTask). */
abstract class ScreenshotTask : RsTask() {
    private var inBackground = false

    /** The written file's url, once the task finished. */
    var url: String? = null
        protected set

    /** A task for sharing (set by ShareController): the written file is given a shareable url. */
    fun setBackground(value: Boolean) {
        inBackground = value
    }

    fun isBackground(): Boolean = inBackground
}
