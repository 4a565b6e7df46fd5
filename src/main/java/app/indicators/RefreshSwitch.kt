/*
 * Sizes the button to its background and centres the refresh icon on it, re-laying out whenever
 * either picture is swapped.
 */
package app.indicators

import app.hud.Control
import rs.lib.mp.pixi.SubTextureImage

/**
 * Round refresh button: a refresh icon on a circle background, both set by the layout registry.
 */
class RefreshSwitch : Control() {
    override val styleName: String
        get() = "RefreshSwitch"

    var backgroundIcon: SubTextureImage? = null
        set(value) {
            field?.removeFromParent()
            field = value
            // Index 0 keeps the background under the icon whichever is set first.
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    var refreshIcon: SubTextureImage? = null
        set(value) {
            field?.removeFromParent()
            field = value
            if (value != null) addChild(value)
            invalidate()
        }

    override fun updateLayout() {
        super.updateLayout()
        // Without a background the size and icon position stay unchanged.
        val back = backgroundIcon ?: return
        width = back.width
        height = back.height
        refreshIcon?.let {
            // A 64-wide background and 24-wide icon give an offset of 20.
            it.x = (back.width - it.width) / 2
            it.y = (back.height - it.height) / 2
        }
    }
}
