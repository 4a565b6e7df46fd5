package app.screen2

import rs.lib.mp.pixi.PointerEvent
import kotlin.math.abs

/**
 * Vertical swipe on the HUD panel: while dragging, [offset] follows the pointer; a swipe longer
 * than half the panel's top part toggles the panel. A hint offset (the tutorial's nudge) is added
 * to the offset.
 */
class HudSwipeController(private val panel: HudPanel) {
    var isDragged = false
        private set

    private var dragOffset = 0f
    private var hintOffset = 0f
    private var startY = 0f

    val offset: Float
        get() = dragOffset + hintOffset

    init {
        panel.onMotion.add(::onMotion)
    }

    fun setHintOffset(value: Float) {
        hintOffset = value
        panel.invalidate()
    }

    private fun onMotion(e: PointerEvent) {
        when {
            e.isDownAction -> {
                startY = e.localY
                isDragged = false
                dragOffset = 0f
            }
            e.isMoveAction -> {
                dragOffset = e.localY - startY
                isDragged = true
                panel.invalidate()
            }
            e.isUpAction -> {
                val distance = dragOffset
                isDragged = false
                dragOffset = 0f
                // Up opens a closed panel, down closes an open one.
                if (abs(distance) > panel.topContentHeight / 2 && (distance < 0) != panel.isOpen) {
                    panel.toggle()
                }
                panel.invalidate()
            }
        }
    }
}
