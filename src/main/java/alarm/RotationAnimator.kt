/*
 * Wiggles a button's rotation in short bursts driven by a ticker. startRotation adds a one-time
 * stage handler that centres the pivot, plus a tick listener that accumulates elapsed time.
 * stopRotation detaches the listener and zeroes rotation, but keeps elapsed.
 */
package alarm

import app.hud.RsButton
import time.Ticker
import rs.core.event.EventListener

internal class RotationAnimator(private val ticker: Ticker, private val button: RsButton) {
    private var elapsed: Long = 0L
    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            if (button.stage == null) return
            elapsed += ticker.deltaMs
            // Wiggle during the first 20% of each 3 s cycle; every tenth cycle makes a full turn instead
            val phase = elapsed % 3000L / 3000.0f
            // round counts whole 3000 ms cycles. Example: elapsed 27300 gives round 9 and phase
            // 0.1, so this is a full-turn cycle at 180 degrees, π radians.
            val round = (elapsed / 3000.0f).toLong()
            if (phase <= 0.2f) {
                var angle = if (round % 10L == 9L) {
                    (phase / 0.2f * 1 * 360).toDouble()
                } else {
                    // The sine argument runs from 0 to 20 radians over the 600 ms window, a little
                    // over three swings of ±15 degrees.
                    Math.sin((phase / 0.2f * 20).toDouble()) * 15.0
                }
                angle = angle * 3.141592653589793 / 180.0
                button.rotation = angle.toFloat()
            } else {
                button.rotation = 0.0f
            }
        }
    }

    private fun onAddedToStage(value: Any?) {
        button.onAddedToStage.remove(::onAddedToStage)
        button.validate()
        button.pivotX = button.width / 2.0f
        button.pivotY = button.height / 2.0f
    }

    fun startRotation() {
        button.onAddedToStage.add(::onAddedToStage)
        ticker.onTick.add(tickListener)
    }

    fun stopRotation() {
        ticker.onTick.remove(tickListener)
        button.rotation = 0.0f
    }

    companion object
}
