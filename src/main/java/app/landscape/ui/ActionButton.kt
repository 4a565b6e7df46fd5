package app.landscape.ui

import app.hud.RsButton
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RingShape

class ActionButton : RsButton() {
    private lateinit var paidIcon: DisplayObjectContainer

    /**
     * The icon only exists after being added to a stage, so layout is skipped off-stage.
     */
    override fun onUpdate() {
        super.onUpdate()
        if (!isOnStage()) {
            return
        }
        paidIcon.setVisible(paid)
        val unitSize = requireStage().uiManager.scale
        // With a scale of 2 the icon sits 12 px in from each edge.
        val margin = 3 * 2.0f * unitSize
        paidIcon.setX(margin)
        paidIcon.setY(margin)
    }

    override fun doStageAdded() {
        paidIcon = DisplayObjectContainer()
        val button = requireStage().uiAtlas.createImage("right-arrow")
        button.setScale(0.5f)
        val unitSize = requireStage().uiManager.scale
        val circle = RingShape()
        val radius = 8 * unitSize
        circle.setRadius(radius)
        circle.setColor(5263440)
        circle.setAlpha(0.5f)
        // Offsets the ring by half its radius; at scale 2 the radius is 16, so the offset is 8.
        circle.setX(circle.getRadius() / 2f)
        circle.setY(circle.getRadius() / 2f)
        paidIcon.addChild(circle)
        paidIcon.addChild(button)
        addChild(paidIcon)
        // The icon is built before the base stage setup, so the update it triggers finds it ready.
        super.doStageAdded()
    }

    override fun applyStyles() {
        super.applyStyles()
        // Styles can be applied before the stage adds the icon, so the icon may not exist yet.
        if (!isOnStage() || !::paidIcon.isInitialized) {
            return
        }
        val skin = getSkinContainer()
        if (skin == null) {
            return
        }
        paidIcon.setColorTransform(skin.getColorTransform())
        paidIcon.setAlpha(checkNotNull(textSkin).getAlpha())
    }

    /**
     * Shows the paid icon when true
     */
    var paid: Boolean = false
        set(value) {
            // Skips invalidation when the value is unchanged.
            if (field == value) return
            field = value
            invalidate()
        }
}
