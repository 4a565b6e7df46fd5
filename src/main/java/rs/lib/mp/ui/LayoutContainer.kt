/*
 * Places each child in a left, center or right slot across the container's width and aligns all
 * children vertically, with the height set to the tallest child. addChildInSlot records the slot
 * and subscribes to the child's size and visibility signals, so either change invalidates the
 * container; removeChild undoes both. onUpdate runs the layout and raises layingOut, so size
 * signals it causes do not queue another pass.
 */
package rs.lib.mp.ui

import app.hud.Control
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import i18n.Localizer

class LayoutContainer() : Control() {
    private var layingOut = false

    // Horizontal slot of each child: 0 - left, 1 - center, 2 - right (left and right swap for RTL).
    private val childSlots = LinkedHashMap<DisplayObject, Int>()

    /**
     * Vertical alignment of children: 3 - top, 4 - bottom, 1 - center.
     */
    var verticalAlign = 3

    /**
     * Space wanted between neighbouring children. Each slot holds its child at the left edge, the
     * centre or the right edge, so the slot placement has no gap to apply it to.
     */
    var gap = 0f

    override fun onUpdate() {
        layingOut = true

        var h = 0f

        // Children added without a slot get null here and keep their x.
        var n = children.size
        for (i in 0 until n) {
            val child = getChildAt(i)
            if (child is Control) {
                child.validateNow()
            }
            h = Math.max(h, DisplayUtil.getHeightOf(child))
            val rtl = Localizer.isRtl
            val slot = childSlots.get(child)
            // In RTL the left and right slots trade edges.
            if (slot == 0 && !rtl || slot == 2 && rtl) {
                child.x = 0f
            } else if (slot == 1) {
                // Width 200 and child width 50 give x = 75.
                child.x = width / 2 - DisplayUtil.getWidthOf(child) / 2
            } else if (slot == 2 && !rtl || slot == 0 && rtl) {
                child.x = width - DisplayUtil.getWidthOf(child)
            }
        }

        // Only the height changes, to the tallest child's height after validation.
        updateSize(width, h, false)

        n = children.size
        for (i in 0 until n) {
            val child = getChildAt(i)

            // Height 40 and a centered child of height 10 give y = 15; any other value leaves y
            // unchanged.
            when (verticalAlign) {
                3 -> {
                    child.y = 0f
                }
                4 -> {
                    child.y = h - DisplayUtil.getHeightOf(child)
                }
                1 -> {
                    child.y = h / 2 - DisplayUtil.getHeightOf(child) / 2
                }
            }
        }
        layingOut = false
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLayoutChanged(event as Event)
        }

        private fun onLayoutChanged(e: Event) {
            if (layingOut) return
            invalidate()
        }
    }

    /**
     * Mirrors addChildInSlot; without this, removed controls would keep invalidating this
     * container.
     */
    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is Control) {
            child.sizeSignal.remove(layoutListener)
            child.onVisibleChange.remove(visibilityListener)
        }
        childSlots.remove(child)
        invalidate()
    }

    private val visibilityListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onVisibleChanged(event as Boolean)
        }

        private fun onVisibleChanged(e: Boolean) {
            invalidate()
        }
    }

    /**
     * Calls super.addChild directly; children added through plain addChild get no slot and no
     * listeners.
     */
    fun addChildInSlot(child: DisplayObject, slot: Int) {
        super.addChild(child)
        childSlots.put(child, slot)
        if (child is Control) {
            child.sizeSignal.add(layoutListener)
            child.onVisibleChange.add(visibilityListener)
        }
        invalidate()
    }
}
