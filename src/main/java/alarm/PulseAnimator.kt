/*
 * Drives a repeating scale pulse on a button from a ticker. startPulse adds a one-time stage
 * handler, which centres the pivot and sets the icon and label alignment. It also adds a tick
 * listener: each tick adds the ticker's delta to elapsed and maps its place in a 4000 ms cycle to
 * a scale between 1.0 and 1.2. stopPulse detaches the listener but keeps elapsed, so a restart
 * resumes mid-cycle.
 */
package alarm

import app.hud.RsButton
import time.Ticker
import geometry.Rect2
import rs.core.event.EventListener

internal class PulseAnimator(private val ticker: Ticker, private val button: RsButton) {
    private var elapsed: Long = 0L
    private var tween: Rect2? = null
    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            // Until the button is on a stage and has a non-zero width, the tick returns before
            // adding the delta, so the cycle does not start counting.
            if (button.stage == null) return
            if (tween == null) {
                if (button.width == 0.0f) return
                tween = Rect2()
                tween!!.x = button.x
                tween!!.y = button.y
                tween!!.width = button.width
                tween!!.height = button.height
            }
            elapsed += ticker.deltaMs
            // Grow over the first 30% of a 4 s cycle, hold briefly, then shrink back
            val phase = elapsed % 4000L / 4000.0f
            // Example: elapsed 600 gives phase 0.15, the cosine of 1.5π is 0, so pulse is 0.5 and
            // scale 1.1; elapsed 1300 gives phase 0.325, inside the 200 ms hold, so scale is 1.2.
            val pulse = if (phase < 0.3f) {
                (Math.cos((phase / 0.3f + 1) * 3.141592653589793) / 2.0 + 0.5).toFloat()
            } else if (phase >= 0.35f) {
                // Shrink divides by the 0.65 of the cycle that remains, so at the wrap the
                // pulse is back at 0.
                1.0f - (Math.cos(((phase - 0.35f) / 0.65f + 1) * 3.141592653589793) / 2.0 + 0.5).toFloat()
            } else {
                1.0f
            }
            val scale = 1.0f + 0.20000005f * pulse
            button.scaleX = scale
            button.scaleY = scale
        }
    }

    private fun onAddedToStage(value: Any?) {
        // The icon skin and label must already be set, or this throws when the button reaches the
        // stage.
        val textSkin = button.pendingTextSkin ?: throw IllegalStateException("Required value was null.")
        textSkin.setMode(4)
        val label = button.label ?: throw IllegalStateException("Required value was null.")
        label.align = 4
        // Removing itself makes this run once per startPulse. The pivot is set after validate so
        // it uses the measured size and scaling grows from the centre.
        button.onAddedToStage.remove(::onAddedToStage)
        button.validate()
        button.pivotX = button.width / 2.0f
        button.pivotY = button.height / 2.0f
    }

    fun startPulse() {
        button.onAddedToStage.add(::onAddedToStage)
        ticker.onTick.add(tickListener)
    }

    /**
     * Removing the listener also restores the button's scale to 1.0.
     */
    fun stopPulse() {
        ticker.onTick.remove(tickListener)
        button.rotation = 0.0f
        button.scaleX = 1.0f
        button.scaleY = 1.0f
    }

    companion object
}
