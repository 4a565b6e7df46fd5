/*
 * Shifts a content child horizontally to follow a ScrollController, keeping a clip rectangle the
 * size of this control. doInit adds the content, attaches the scroller to this control as its
 * pointer source and listens for scroll events. After that, each scroll event and each layout pass
 * sets content.x from scrollX, offset by the width in right-to-left locales. doDispose removes the
 * listener, detaches the scroller and disposes it.
 */
package app.hud

import i18n.Localizer
import geometry.Rect2
import rs.core.event.EventListener
import kotlin.math.floor

abstract class ScrollContainer() : Control() {
    protected val scroller = ScrollController(this)
    var content = Control().apply {
        name = "contentContainer"
    }
    private var clip = Rect2()

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            layoutContent()
        }
    }

    private fun layoutContent() {
        val visualOffset = scroller.scrollX
        // rtl layout tweak
        content.x = floor(if (Localizer.isRtl) visualOffset + width else visualOffset)
    }

    override fun updateLayout() {
        super.updateLayout()

        clip.x = 0f
        clip.y = 0f

        // The clip and the ancestors' world clip rects are refreshed only when the size changes,
        // so a layout pass at an unchanged size skips that work.
        if (clip.width != width || clip.height != height) {
            clip.width = width
            clip.height = height
            clipRect = null
            clipRect = clip
            requireParent().invalidateWorldClipRect()
            requireParent().requireParent().invalidateWorldClipRect()
            requireParent().requireParent().requireParent().invalidateWorldClipRect()
        }
        // Runs after the clip update so that content.x uses the current width, which the
        // right-to-left offset depends on.
        layoutContent()
    }

    override fun doDispose() {
        super.doDispose()

        scroller.scrollEvent.remove(layoutListener)
        scroller.detach()
        scroller.dispose()
    }

    override fun doInit() {
        super.doInit()

        addChild(content)
        scroller.attach(this)
        scroller.scrollEvent.add(layoutListener)
    }

}
