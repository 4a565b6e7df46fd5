package app.hud

import app.skin.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A button's skin holder: shows [skin] at the button's size in [defaultColor] and [defaultAlpha],
 * and in the pressed alpha while the button is pressed (the button tells it as a VisibilityListener).
 */
class SkinContainer(private val skin: DisplayObject) : LayoutBox(), VisibilityListener {
    private var pressedAlpha = Float.NaN

    var defaultColor: Int = 0xFFFFFF
        set(value) {
            field = value
            skin.color = value
        }

    var defaultAlpha: Float = 1f
        set(value) {
            field = value
            skin.alpha = value
        }

    init {
        addChild(skin)
    }

    fun setPressedAlpha(value: Float) {
        pressedAlpha = value
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        skin.alpha = if (isVisible && !pressedAlpha.isNaN()) pressedAlpha else defaultAlpha
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        DisplayUtil.setSize(skin, width, height)
    }
}
