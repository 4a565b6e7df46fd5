/*
 * Paints a color quad with the sky renderer's color at the sky height, made opaque, and repaints
 * it on every context change while it is on stage.
 */
package app.season.landscape

import app.landscape2.LandscapeView
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorQuad

class LandscapeTint(private val landscapeView: LandscapeView) : ColorQuad() {

    private val contextListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onDeactivate()
        }
    }

    private fun onDeactivate() {
        // The sky color at the horizon, forced fully opaque.
        val sky = landscapeView.getSkyRenderer()
        color = sky.getSkyColorForAlpha(sky.height) or 0xFF000000.toInt()
    }

    override fun doStageAdded() {
        landscapeView.context.onChange.add(contextListener)
        // Paints once on add, since the listener only reacts to later changes; removing the
        // listener on stage-remove stops updates while off stage.
        onDeactivate()
    }

    override fun doStageRemoved() {
        landscapeView.context.onChange.remove(contextListener)
    }
}
