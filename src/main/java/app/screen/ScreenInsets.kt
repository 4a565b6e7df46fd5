package app.screen

import app.preload.AppWindow

/** The system bars over a screen's window, px: what the screen keeps its content clear of. */
class ScreenInsets(private val window: AppWindow) {
    fun top(): Int = window.topInset

    fun bottom(): Int = window.bottomInset
}
