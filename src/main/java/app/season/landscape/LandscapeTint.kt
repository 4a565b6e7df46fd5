package app.season.landscape

import app.landscape2.LandscapeView
import rs.core.event.EventListener
import rs.core.event.StageEvent
import rs.lib.mp.pixi.ColorQuad

class LandscapeTint(private val landscapeView: LandscapeView) : ColorQuad() {

    private val contextListener = object : EventListener<StageEvent> {
        override fun onEvent(value: StageEvent) {
            onDeactivate()
        }
    }

    private fun onDeactivate() {
        val context = landscapeView.getContext2()
        // With the info flag set the palette color is used; otherwise the sky color is forced
        // fully opaque.
        val color = if (context.getInfo().flags.isSet()) context.palette.color else landscapeView.skyRenderer.withAlpha(0xFF)
        setColor(color)
    }

    override fun doStageAdded() {
        landscapeView.getContext2().events.addListener(contextListener)
        // Applies the color at once, since no context event may arrive before the first frame.
        onDeactivate()
    }

    override fun doStageRemoved() {
        // Removes the listener added in doStageAdded so a removed tint no longer reacts to context
        // events.
        landscapeView.getContext2().events.removeListener(contextListener)
    }
}
