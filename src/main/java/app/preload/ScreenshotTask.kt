package app.preload

import rs.core.task.RsTask

/** Writes a screenshot of the window to a file; made by the native UI (WindowController.exportScreenshotTask). */
abstract class ScreenshotTask : RsTask()
