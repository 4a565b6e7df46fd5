package app.screen2

import analytics.Analytics
import app.hud.RsButton
import app.screen.BaseScreen
import app.thread.Clock

/**
 * Round HUD button that opens the landscape organizer.
 */
class LandscapeButton(private val view: BaseScreen) : RsButton() {
    init {
        setTypeName("round-button")
        isInteractive = true
        onClick.add { _: Any? -> onTap() }
    }

    private fun onTap() {
        Analytics.logEvent("landscape_button_action", null)
        // The organizer is a native window, opened on the main thread.
        Clock.mainThread.post { view.window.openLandscapeOrganizer() }
    }
}
