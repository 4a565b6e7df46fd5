package app.hud

import device.Device
import device.TileOverlayController
import rs.core.event.Event
import rs.core.event.EventListener
import kotlin.math.floor

class NanoMonitor : RsButton() {
    private var label: String? = "NanoMonitor"

    private var compactMode = false
    private var lastFps = 0

    private val renderListener = {
        onFpsUpdated()
    }

    private val statsListener: EventListener<Any?> = EventListener { _ ->
        updateText()
    }

    /**
     * Size changes make the parent control, if any, relayout its children.
     */
    private val parentListener: EventListener<Event> = EventListener { event ->
        (parent as? RsControl)?.invalidateAll()
    }

    init {
        setInteractive(true)
        setName("nano-monitor")
    }

    private val sampleListener = SampleListener()

    override fun doStageAdded() {
        super.doStageAdded()

        // Listeners are added on stage entry and removed in doStageRemoved in the same order, so
        // none outlive the stage.
        getSizeChanged().add(parentListener)
        requireStage().getRenderer().onAfterRender.addCallback(renderListener)
        onClick.add(sampleListener)
        updateText()
    }

    override fun doStageRemoved() {
        getSizeChanged().remove(parentListener)
        requireStage().getRenderer().onAfterRender.removeCallback(renderListener)
        onClick.remove(sampleListener)
        super.doStageRemoved()
    }

    override fun getStyleName(): String? = label

    override fun setTypeName(name: String?) {
        label = name
    }

    private fun onFpsUpdated() {
        val renderer = requireStage().getRenderer()
        val fps = renderer.getFps()
        // Text is rebuilt only when the frame rate changes, not on every render.
        if (lastFps != fps) {
            lastFps = fps
            updateText()
        }
    }

    private fun updateText() {
        val renderer = requireStage().getRenderer()
        val drawCallCount = renderer.getDrawCallCount()
        val batchCapacity = renderer.getBatchCapacity()
        // Shows "?" until the renderer first reports a non-zero frame rate.
        val fpsText = if (lastFps != 0) "$lastFps" else "?"
        var text = "FPS $fpsText"
        if (!compactMode) {
            text += "\nDraw count: $drawCallCount\n" +
                "Quad count: $batchCapacity\n" +
                "Memory: ${floor(((Device.getTotalMemory() / (1 * 1024 * 1024)).toDouble() - Device.getFreeMemory() / (1 * 1024 * 1024)) * 100) / 100}/${floor((Device.getMaxMemory() / (1 * 1024 * 1024)).toDouble() * 100) / 100} MB\n" +
                "Total: ${floor(renderer.getTextureMemoryMb() + TileOverlayController.getMemoryBytes() / (1 * 1024 * 1024) + floor((Device.getTotalMemory() / (1024 * 1024)).toDouble())).toDouble() * 100 / 100} MB"
        }
        setText(text)
    }

    private class SampleListener : EventListener<RsButton> {
        override fun onEvent(button: RsButton) {
            // Clicking the monitor asks the device to collect garbage, so memory figures can be
            // read after a collection.
            Device.collectGarbage()
        }
    }

    companion object {
    }
}
