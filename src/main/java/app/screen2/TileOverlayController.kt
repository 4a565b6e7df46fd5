package app.screen2

import app.hud.Control

/**
 * The info flow's line about map tile overlays. No tile overlay exists in this build, so the line
 * stays hidden.
 */
class TileOverlayController(private val screen: LandscapeHudView) : Control() {
    init {
        isVisible = false
    }
}
