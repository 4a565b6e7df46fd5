/*
 * Stacks two display objects, back below front, sends visibility changes to whichever implements
 * VisibilityListener, and resizes both to the box whenever its content is invalidated.
 */
package app.forecast

import app.hud.VisibilityListener
import app.skin.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class DualLayerContainer(private val front: DisplayObject, private val back: DisplayObject) : LayoutBox(), VisibilityListener {

    init {
        // Adding back first puts it beneath front.
        addChild(back)
        addChild(front)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (front is VisibilityListener) {
            (front as VisibilityListener).onVisibilityChanged(visible)
        }

        if (back is VisibilityListener) {
            (back as VisibilityListener).onVisibilityChanged(visible)
        }
    }

    override fun onContentInvalidated() {
        DisplayUtil.setSize(back, width, height)
        DisplayUtil.setSize(front, width, height)
    }
}
