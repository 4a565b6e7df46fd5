package app.screen2

import app.preload.AppWindow

/** What a HUD screen asks of the window hosting it: its bottom inset, banner and drawer. */
class HostView(private val window: AppWindow) {
    /** The system bar at the window's bottom, px. */
    fun insetsBottom(): Int = window.bottomInset

    /** The banner the window keeps at its bottom, px. */
    fun bottomBannerHeight(): Int = window.bottomBarHeight.toInt()

    /** The panel that slides over the landscape. */
    fun drawer() = window.glView.landscapeNest.panel()

    /** The screen that shows the game panels over the landscape. */
    fun panelHost() = window.glView
}
