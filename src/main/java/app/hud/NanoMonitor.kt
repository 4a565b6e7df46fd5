/*
 * Shows renderer statistics on a button: the frame rate always, plus draw count, batch capacity
 * and memory figures unless compactMode is set. Render events rebuild the text only when the frame
 * rate changes, a click asks the device to collect garbage, and size changes invalidate the
 * parent's layout; these three subscriptions are held only while on stage.
 */
package app.hud

import device.Device
import device.TileOverlayController
import rs.core.event.Event
import rs.core.event.EventListener
import kotlin.math.floor

class NanoMonitor : RsButton() {
    /**
     * Returned as styleName, so setTypeName changes which style applies.
     */
    private var typeLabel: String? = "NanoMonitor"

    /**
     * When true, the text is cut down to the FPS line.
     */
    private var compactMode = false
    private var lastFps = 0

    /**
     * Fires on every render event; onFpsUpdated filters it down to frame-rate changes.
     */
    private val renderListener = { _: Any? ->
        onFpsUpdated()
    }

    private val statsListener: EventListener<Any?> = EventListener { _ ->
        updateText()
    }

    /**
     * Only a Control parent is told to lay out again; any other parent is left alone.
     */
    private val parentListener: EventListener<Event> = EventListener { event ->
        (parent as? Control)?.invalidateLayout()
    }

    init {
        isInteractive = true
        name = "nano-monitor"
    }

    private val sampleListener = SampleListener()

    override fun doStageAdded() {
        super.doStageAdded()

        sizeSignal.add(parentListener)
        requireStage().renderer.renderEvent.add(renderListener)
        onClick.add(sampleListener)
        updateText()
    }

    override fun doStageRemoved() {
        sizeSignal.remove(parentListener)
        requireStage().renderer.renderEvent.remove(renderListener)
        onClick.remove(sampleListener)
        super.doStageRemoved()
    }

    override val styleName: String? get() = typeLabel

    override fun setTypeName(name: String) {
        typeLabel = name
    }

    private fun onFpsUpdated() {
        val renderer = requireStage().renderer
        val fps = renderer.getFps()
        // Comparing with the last shown value keeps the text from being rebuilt every frame.
        if (lastFps != fps) {
            lastFps = fps
            updateText()
        }
    }

    private fun updateText() {
        val renderer = requireStage().renderer
        val drawCallCount = renderer.getDrawCallCount()
        val batchCapacity = renderer.getBatchCapacity()
        // lastFps starts at 0, so until the renderer reports a nonzero rate the line reads FPS ?.
        val fpsText = if (lastFps != 0) "$lastFps" else "?"
        var text = "FPS $fpsText"
        if (!compactMode) {
            // Memory shows used over maximum in megabytes, used being total minus free; Total adds
            // texture memory and tile overlay bytes to that used figure.
            text += "\nDraw count: $drawCallCount\n" +
                "Quad count: $batchCapacity\n" +
                "Memory: ${floor(((Device.getTotalMemory() / (1 * 1024 * 1024)).toDouble() - Device.getFreeMemory() / (1 * 1024 * 1024)) * 100) / 100}/${floor((Device.getMaxMemory() / (1 * 1024 * 1024)).toDouble() * 100) / 100} MB\n" +
                "Total: ${floor(renderer.getTextureMemoryMb() + TileOverlayController.getMemoryBytes() / (1 * 1024 * 1024) + floor(((Device.getTotalMemory() - Device.getFreeMemory()) / (1024 * 1024)).toDouble())).toDouble() * 100 / 100} MB"
        }
        this.text = text
    }

    /**
     * Registered on onClick only while on stage; each click calls Device.collectGarbage.
     */
    private class SampleListener : EventListener<RsButton> {
        override fun onEvent(button: RsButton) {
            Device.collectGarbage()
        }
    }

    companion object {
    }
}
