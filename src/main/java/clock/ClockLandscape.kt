/*
 * Landscape part hosting a clock whose hands and face follow the scene. onAttach gives the
 * container a hit rectangle from its bounds if none is set. It then creates the ClockController,
 * activates it according to isPlaying, and refreshes hands and colors. Visibility changes toggle
 * the controller, and onDetach disposes it. onUpdate does a full refresh on structural or detail
 * changes and only recolors on color changes.
 */
package clock

import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import scene.UpdateDelta

class ClockLandscape(
    path: String,
    distance: Float
) : LandscapePart(path) {

    /**
     * Set in onAttach, so the onUpdate and onSetVisible calls that use it assume attachment has
     * happened.
     */
    private lateinit var clock: ClockController

    init {
        setDistance(distance)
    }

    private fun refreshClock() {
        clock.refresh()
        updateColors()
    }

    /**
     * The face uses light colors in dark mode and day colors otherwise, while both hands always
     * use day colors.
     */
    private fun updateColors() {
        val isDarkMode = context2.colorScheme.isDarkMode()
        val dayColors = requireStage2().getDayColors()
        context2.applyTint(dayColors, viewDistance)
        val lightColors = requireStage2().getLightColors()
        context2.applyTint(lightColors, viewDistance, "light")
        val face = container.getChildByName("face")
        val hourHandle = container.getChildByName("hour_handle")
        val minuteHandle = container.getChildByName("minute_handle")
        face.setColorTransform(if (!isDarkMode) dayColors else lightColors)
        hourHandle.setColorTransform(dayColors)
        minuteHandle.setColorTransform(dayColors)
    }

    override fun onAttach() {
        val container = getContainer()
        if (container.hitRect == null) {
            container.hitRect = DisplayUtil.getBounds(container)
        }
        clock = ClockController(landscape, container)
        clock.setActive(isPlaying)
        refreshClock()
    }

    override fun onDetach() {
        clock.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A structure or detail change refreshes hands and colors, a color-only change just
        // recolors, and other updates do nothing.
        if (delta.structureChanged || delta.detail != null) {
            refreshClock()
        } else if (delta.colorsChanged) {
            updateColors()
        }
    }

    protected override fun onSetVisible(b: Boolean) {
        clock.setActive(b)
    }

}
