package app.screen

import app.hud.ControlManager
import app.landscape2.LandscapeView2

/**
 * Keeps the stage's UI scheme properties ("color", "alpha": the colour and opacity of text drawn
 * over the landscape, such as message bubbles) set while the screen lives; they are set again
 * when the landscape changes.
 */
class UiSchemeController(private val uiManager: ControlManager, private val nest: LandscapeView2) {
    private val onLandscapeChange: (Any?) -> Unit = { apply() }

    fun start() {
        nest.onChange.add(onLandscapeChange)
        apply()
    }

    fun dispose() {
        nest.onChange.remove(onLandscapeChange)
    }

    private fun apply() {
        uiManager.properties["color"] = 0xffffff
        uiManager.properties["alpha"] = 1f
    }
}
