/*
 * Shows a label centred on a point of the container, then removes it with a one-shot timer. Set
 * textScale and the centre before show(). Each show() starts its own timer.
 */
package app.football

import app.hud.ControlLayoutRegistry
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import time.Timer

/** A message shown over the game (score, "Game Over", ...) that goes away after [duration] ms. */
class IndicatorPanel(registry: ControlLayoutRegistry, private val screen: DisplayObjectContainer) {
    val label: LabelText = TextFieldFactory.create(registry.defaultFontStyle)
    var textScale = 1f
    var duration = 1000
    private var centerX = 0f
    private var centerY = 0f

    init {
        label.isInteractive = false
    }

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setCenterY(value: Float) {
        centerY = value
    }

    fun show() {
        label.scale = textScale
        screen.addChild(label)
        // Pivots are in unscaled units, so the scaled size is divided by scale: 200 px wide at
        // scale 2 gives pivotX 50.
        label.pivotX = label.width / 2 / label.scale
        label.pivotY = label.height / 2 / label.scale
        label.x = centerX
        label.y = centerY
        val timer = Timer(duration.toLong(), 1)
        timer.onTick.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                timer.stop()
                if (label.parent != null) {
                    screen.removeChild(label)
                }
            }
        })
        timer.start()
    }
}
