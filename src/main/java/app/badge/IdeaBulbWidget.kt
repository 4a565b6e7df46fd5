/*
 * Pulses a bulb image's tint while active. setActive subscribes pulse to the ticker and shows the
 * bulb, or unsubscribes and hides it, then applies one pulse at once. The tint alpha depends only
 * on the clock, cycling every 2000 units between 0.55 and 0.2.
 */
package app.badge

import time.Clock
import color.ColorTransformUtils
import rs.core.event.EventListener
import rs.lib.mp.pixi.SubTextureImage
import time.Ticker
import weather2.WeatherStage
import kotlin.math.abs

class IdeaBulbWidget(private val ticker: Ticker) {

    private var state = 1;
    private var visible: Boolean = false
    val bulb: SubTextureImage
    private val pulseListener = EventListener<Long> { e ->
        pulse(e)
    }

    init {
        val atlas = WeatherStage.instance.requireTexturePool()
        bulb = SubTextureImage(atlas.getTextureRegion("idea-bulb"))
        bulb.setColorLight(0x1577C3)
        bulb.isVisible = false
        state = 2
    }

    private fun pulse(millis: Long) {
        if (state != 2) return
        // Example: at now % 2000 = 0 the alpha is 0.2 + 0.7 × 0.5 = 0.55, at 1000 it is 0.2, and
        // at 1500 it is 0.375.
        var alpha = (0.2f + 0.7f * abs((Clock.now() % 2000L).toFloat() / 2000L - 0.5)).toFloat()
        val ct = bulb.requestColorTransform()
        ColorTransformUtils.setTint(ct, 0x1577C3, alpha)
        bulb.applyColorTransform()
    }

    private fun startPulse() {
        ticker.onTick.add(pulseListener)
    }

    private fun stopPulse() {
        ticker.onTick.remove(pulseListener)
    }

    fun setActive(value: Boolean) {
        // A repeated value does nothing, so the listener is never added twice.
        if (this.visible == value) return
        this.visible = value
        if (value) {
            startPulse()
        } else {
            stopPulse()
        }
        bulb.isVisible = value
        pulse(0)
    }

    companion object
}
