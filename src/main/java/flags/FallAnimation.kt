/*
 * Moves the host's flag sprite on every ticker tick, starting at the host's scaled height and
 * stopping at the rest y. start() must run first: it places the flag and subscribes the tick
 * listener, which clamps the flag at rest and then unsubscribes itself.
 */
package flags

import rs.core.event.EventListener

class FallAnimation(private val host: LocationFlagView) {
    private var currentY = 0f

    private var running = false

    private val tickListener = EventListener<Long> {
        val ticker = host.context2.timeline.ticker
        val f = host.flagView ?: throw IllegalStateException("Required value was null.")
        // For example, fallSpeed 20 and pixelsPerMeter 2 give 20 / 1000 * 50 * 2 = 2 pixels per
        // tick.
        val speed = ticker.fallSpeed / 1000f * 50f * host.pixelsPerMeter
        currentY -= speed
        // The flag moves up from scaledHeight until it passes topPixels minus scaledHeight, then is clamped there.
        val restY = (host.topPixels - host.scaledHeight).toFloat()
        val hasStopped = currentY < restY
        if (hasStopped) {
            currentY = restY
        }
        f.y = currentY
        if (hasStopped) {
            stopTicking()
        }
    }

    /**
     * Unsubscribes early, but only while the animation is still running.
     */
    fun cancel() {
        if (running) {
            stopTicking()
        }
    }

    fun start() {
        running = true
        currentY = host.scaledHeight.toFloat()
        val flag = host.flagView ?: throw IllegalStateException("Required value was null.")
        flag.y = host.scaledHeight.toFloat()
        host.context2.timeline.ticker.tickSignal.add(tickListener)
    }

    private fun stopTicking() {
        running = false
        host.context2.timeline.ticker.tickSignal.remove(tickListener)
    }

    companion object
}
