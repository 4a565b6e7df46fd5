/*
 * Seasonal landscape part "terminal_mc" that carries a TerminalLabel child. On snow-state updates
 * it tints its snow and ground clips and shows tinted lights only at night.
 */
package terminal

import rs.lib.mp.pixi.DisplayObject
import app.season.landscape.SeasonalLandscapePart

class TerminalClip() : SeasonalLandscapePart("terminal_mc", 280f) {
    init {
        addChild(TerminalLabel())
    }

    override fun updateSnowState() {
        val isNight = context.dayTime.isNight
        val body = getContainer().getChildByNameOrNull("body_mc")
        // Ground color goes to body_mc when present, otherwise to the whole container.
        val sky: DisplayObject = body ?: getContainer()
        // The snow clip is only looked up when the clip has a separate body
        if (body != null) {
            getContainer().getChildByNameOrNull("snow_mc")?.let {
                applyColor(it, targetColor = 280f, thing = "snow")
            }
        }
        applyColor(sky, targetColor = 280f, thing = "ground")
        // Unlike the other lookups this one is not optional, so "lights_mc" is expected to exist.
        getContainer().getChildByName("lights_mc").let {
            it.isVisible = isNight
            if (isNight) {
                applyColor(it, targetColor = 280f, thing = "light")
            }
        }
    }

    companion object
}
