package app.indicators

import app.screen2.LandscapeHudView

/**
 * Owns the HUD's refresh switch and places it.
 */
class RefreshSwitchController(private val hud: LandscapeHudView) {
    val view = RefreshSwitch()

    /** Centres the switch horizontally on [x], its top at [y]. */
    fun place(x: Float, y: Float) {
        view.validate()
        view.x = x - view.width / 2
        view.y = y
    }

    fun dispose() {
        view.removeFromParent()
        view.dispose()
    }
}
