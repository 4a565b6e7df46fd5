/*
 * Extends RsButton with an overlay made of a translucent ring and a half-scale right-arrow image,
 * shown only while paid is true. The overlay is built when the button joins the stage, placed on
 * each update using the touch scale, and tinted from the skin in applyStyles. Setting paid only
 * invalidates, so the next update shows or hides the overlay.
 */
package app.landscape.ui

import rs.lib.mp.pixi.colorTransform
import app.hud.RsButton
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RingShape

class ActionButton : RsButton() {
    private lateinit var paidIcon: DisplayObjectContainer

    override fun onUpdate() {
        super.onUpdate()
        if (!isOnStage()) {
            return
        }
        paidIcon.isVisible = paid
        val unitSize = requireStage().touchSystem.scale
        // With a touch scale of 2 the margin is 3 * 2 * 2 = 12, so the overlay sits 12 units from
        // the top and left.
        val margin = 3 * 2.0f * unitSize
        paidIcon.x = margin
        paidIcon.y = margin
    }

    override fun doStageAdded() {
        paidIcon = DisplayObjectContainer()
        val button = requireStage().requireTexturePool().getRequiredImage("right-arrow")
        button.scale = 0.5f
        val unitSize = requireStage().touchSystem.scale
        val circle = RingShape()
        val radius = 8 * unitSize
        circle.radius = radius
        circle.color = 5263440
        circle.alpha = 0.5f
        // Offsets the ring by half its radius; with unitSize 2 the radius is 16 and the ring sits
        // at 8,8.
        circle.x = circle.radius / 2f
        circle.y = circle.radius / 2f
        paidIcon.addChild(circle)
        paidIcon.addChild(button)
        addChild(paidIcon)
        super.doStageAdded()
    }

    override fun applyStyles() {
        super.applyStyles()
        // applyStyles can run before doStageAdded has created paidIcon, so the isInitialized check
        // avoids reading an unset lateinit property.
        if (!isOnStage() || !::paidIcon.isInitialized) {
            return
        }
        val skin = getSkinContainer()
        if (skin == null) {
            return
        }
        paidIcon.setColorTransform(skin.colorTransform)
        paidIcon.alpha = checkNotNull(textSkin).alpha
    }

    /**
     * Shows the paid icon when true
     */
    var paid: Boolean = false
        set(value) {
            // Equal values return early, so setting the same state does not invalidate the button.
            if (field == value) return
            field = value
            invalidate()
        }
}
