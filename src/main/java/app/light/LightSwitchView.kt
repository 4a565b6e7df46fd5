/*
 * Keeps a light's on, off and glow parts in step with the landscape's light state. attach finds
 * the parts by child name and subscribes to context changes; each change shows the parts for the
 * current state and tints the visible ones.
 */
package app.light

import id.LandscapeContext
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Displays a light, switching its on, off and glow parts.
 */
class LightSwitchView(private val landscapeContext: LandscapeContext, private val scale: Float) {

    lateinit var container: DisplayObjectContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject


    /**
     * Must run before any change event arrives, since the listener reads the lateinit parts; the
     * parts keep their existing visibility until the first event.
     */
    fun attach(container: DisplayObjectContainer) {
        this.container = container
        on = container.getChildByName("light_on")
        off = container.getChildByName("light_off")
        glow = container.getChildByName("glow")

        landscapeContext.onChange.add(stateListener)
    }

    fun detach() {
        landscapeContext.onChange.remove(stateListener)
    }

    private val stateListener = object : EventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val isOn = landscapeContext.lightState.isOn()
            on.isVisible = isOn
            glow.isVisible = isOn
            off.isVisible = !isOn
            // When on, one transform taken from the on part and updated with this view's scale
            // tints both on and glow; when off, only the off part is tinted.
            if (isOn) {
                val cf = on.requestColorTransform()
                landscapeContext.updateColorTransform(cf, scale, "light")
                on.setColorTransform(cf)
                on.applyColorTransform()
                glow.setColorTransform(cf)
                glow.applyColorTransform()
            } else {
                val cf = off.requestColorTransform()
                landscapeContext.updateColorTransform(
                    cf,
                    scale,
                    "light"
                )
                off.setColorTransform(cf)
                off.applyColorTransform()
            }
        }
    }
}
