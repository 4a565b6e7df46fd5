package rs.lib.mp.ui

import app.hud.Control
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.LayoutInput
import rs.lib.mp.ui.layout.LayoutResult

/**
 * The container uses layout object to arrange its children
 * @param layout - an object performing children arrangement
 */
open class LayoutContainer2(layout: Layout) : Control() {
    // input options
    private var layout: Layout = layout         // layout encapsulates an algorithm of arranging children

    private var visibleOnly = true                      // skips invisible children

    // internal
    private val layoutResult = LayoutResult();
    private val input = LayoutInput()
    private val visibleChildren = ArrayList<DisplayObject>()

    private var inLayout = false    // externally set or changed children changes layout but internal changes don't

    /**
     * Children are validated and measured with inLayout set, so size signals they fire during this
     * pass don't re-invalidate the container and loop.
     */
    override fun onUpdate() {
        inLayout = true

        visibleChildren.clear()
        val n = children.size
        for (i in 0..<n) {
            val child = getChildAt(i)
            // With visibleOnly on, hidden children are left out of the list handed to the layout,
            // so they take no space.
            if (visibleOnly && !child.isVisible) continue
            if (child is Control) {
                // Child controls are validated first so the layout sees their current sizes, not
                // stale ones.
                child.validateNow()
            }
            visibleChildren.add(child)
        }

        input.width = explicitWidth
        input.height = explicitHeight

        layout.layout(visibleChildren, input, layoutResult)
        // The container's own size is taken from what the layout reports, not from the explicit
        // size.
        updateSize(layoutResult.width, layoutResult.height, false)

        inLayout = false
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if (child is Control) {
            child.sizeSignal.add(childLayoutListener)
            child.onVisibleChange.add(childVisibilityListener)
        }
        invalidate()
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        if (child is Control) {
            child.sizeSignal.add(childLayoutListener)
            child.onVisibleChange.add(childVisibilityListener)
        }
        invalidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is Control) {
            child.sizeSignal.remove(childLayoutListener)
            child.onVisibleChange.remove(childVisibilityListener)
        }
        invalidate()
    }

    fun getLayout(): Layout {
        return layout
    }

    fun setLayout(value: Layout) {
        // Swapping the layout invalidates, so the new arrangement shows on the next update.
        layout = value
        invalidate()
    }

    private val childLayoutListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // any child control changes layout
            if (inLayout) return
            invalidate()
        }
    }

    private val childVisibilityListener = object : EventListener<Boolean> {
        override fun onEvent(value: Boolean) {
            // A visibility change always invalidates, even during layout, since it changes which
            // children get arranged.
            invalidate()
        }
    }

    fun setVisibleOnly(value: Boolean) {
        if (visibleOnly == value) return
        visibleOnly = value
        invalidate()
    }


}
