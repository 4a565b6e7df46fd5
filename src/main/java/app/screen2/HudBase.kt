package app.screen2

import app.hud.Control
import app.landscape2.Landscape
import app.screen.BaseScreen

/**
 * Base of the screen HUDs: a control owned by a screen, laid over the screen's landscape.
 */
abstract class HudBase(val rootView: BaseScreen) : Control() {
    /**
     * The landscape the screen shows now.
     */
    fun getLandscape(): Landscape = rootView.landscape
}
