package tools

import app.preload.AppWindow
import rs.core.log

/** The debug widget of a window in screenshot mode (rd builds); opened once the window is preloaded. */
class AppWindowLocalWidget(private val win: AppWindow) {
    private var isOpen = false

    fun open() {
        if (isOpen) return
        isOpen = true
        log("AppWindowLocalWidget.open(), client=${win.clientItem}")
    }
}
