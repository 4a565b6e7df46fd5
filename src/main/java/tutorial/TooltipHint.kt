/*
 * Shows a pointed Tooltip over a button that each subclass supplies through getTarget. onLaunch
 * logs the optional analytics event, then posts to the GL thread, where the target is highlighted
 * and the tooltip is created and positioned if the guide is still active. Listeners keep it in
 * place: target size refreshes it, stage size repositions it, and a scroll-lock change sets
 * shown2. The first display-state change posts hideIfNeeded to the Clock thread, which may mark
 * the hint seen and then dismisses. doDismiss posts the reverse of showTooltip to the GL thread,
 * so the text setters only matter before launch.
 */
package tutorial

import rs.core.event.EventListener
import rs.lib.mp.ui.Tooltip
import app.hud.HighlightWidget
import app.hud.RsButton
import geometry.Point2
import geometry.Rect2
import yo.core.options.GuideOptions
import app.thread.Clock
import analytics.Analytics

abstract class TooltipHint : TimedGuide {
    /**
     * Set to true each time the stage's scroll-locked property changes.
     */
    private var shown2 = false
    private var tooltipText: String? = null
    private var hintText: String? = null
    private var analyticsEvent: String? = null
    /**
     * Assigned only in showTooltip, so attachOnReady checks isInitialized before touching it.
     */
    protected lateinit var tooltip: Tooltip

    constructor(host: GuideController) : super(host)

    fun getHintText(): String? {
        return hintText
    }

    fun isExpired(): Boolean {
        // A guide launched at time 1000 counts as expired at 6500, since 5500 > 5000; a guide that
        // has not launched never does.
        return isLaunched() && time.Clock.now() - getLaunchTime() > 5000
    }

    fun setHintText(x: String?) {
        hintText = x
    }

    fun setAnalyticsEvent(y: String?) {
        analyticsEvent = y
    }

    protected fun setShown(z: Boolean) {
        shown2 = z
    }

    fun setTooltipText(w: String?) {
        tooltipText = w
    }


    private inner class ThemeListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            tooltip.refreshTooltip()
        }
    }

    private val themeListener = ThemeListener()

    private inner class StageListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val target = getTarget()
            val bounds = computeBounds(target)
            // Repositioning only happens while the tooltip is still attached to a stage.
            if (tooltip.stage != null) {
                tooltip.positionRelativeTo(bounds)
            }
        }
    }

    private inner class HideListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The state is captured when the signal fires, before the task is posted to another
            // thread.
            val visible = tooltip.displayState == 2
            val t = Clock.threadController
            t.post({ hideIfNeeded(visible, this@TooltipHint) })
        }
    }

    private inner class ResizeListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            setShown(true)
        }
    }

    private val stageListener = StageListener()
    private val resizeListener = ResizeListener()
    private val hideListener = HideListener()

    private fun hideIfNeeded(visible: Boolean, guide: TooltipHint) {
        if (visible) {
            val s = guide.getHintText()
            if (s != null) {
                // Marked seen only when the tooltip was in display state 2 at the time of the signal.
                GuideOptions.markFeatureSeen(s)
            }
        }
        // The active check avoids dismissing a guide that is already finishing.
        if (guide.active) {
            guide.dismiss()
        }
    }

    protected abstract fun getTarget(): RsButton

    // global bounds of the button, shifted back when it lies outside the stage
    private fun computeBounds(button: RsButton): Rect2 {
        val point = Point2(0f, 0f)
        button.localToGlobal(point, point)
        val rect = Rect2(point.values[0], point.values[1], button.width, button.height)

        // A button at x = -80 with width 50 ends at -30, so it is moved to x = -50 and its right
        // edge sits at 0.
        if (rect.x + rect.width < 0) {
            rect.x = 0 - rect.width
        }

        // A button fully above the stage is pinned so its bottom edge sits at y = 0.
        if (rect.y + rect.height < 0) {
            rect.y = 0 - rect.height
        }

        return rect
    }

    private fun attachOnReady() {
        // A dismiss that happens before the posted showTooltip ran leaves nothing to tear down.
        if (!::tooltip.isInitialized) return
        val h = getTaskLoader()
        val target = (getTarget())
        // Each removal here undoes an add in showTooltip, in the same listener pairs.
        target.sizeSignal.remove(themeListener)

        (target.defaultSkin as HighlightWidget).stopHighlight()

        h.sizeSignal.remove(stageListener)
        // The null-safe calls skip the removal when the loader has no stage at this point.
        h.stage?.eventDispatcher?.scrollLockedProperty?.removeListener(resizeListener)

        tooltip.displayStateSignal.remove(hideListener)
        tooltip.dispose()
    }

    private fun showTooltip() {
        val h = getTaskLoader()
        val scale = h.requireStage().touchSystem.scale
        val target = (getTarget())
        (target.defaultSkin as HighlightWidget).startHighlight()
        val tooltip = Tooltip("pointed")
        this.tooltip = tooltip
        // addOnce means only the first display-state change reaches hideIfNeeded.
        tooltip.displayStateSignal.addOnce(hideListener)
        tooltip.setText(tooltipText)
        tooltip.setTimeout(10000)
        // The 250 width limit is scaled by touch scale, so a scale of 2 gives 500.
        tooltip.maxWidth = 250f * scale
        tooltip.setAnchor(target)
        tooltip.showAnimated()
        // The tooltip is added to the loader before it is positioned against the target's bounds.
        h.addChild(tooltip)
        val rect = computeBounds(target)
        tooltip.positionRelativeTo(rect)
        target.sizeSignal.add(themeListener)

        h.sizeSignal.add(stageListener)
        h.requireStage().eventDispatcher.scrollLockedProperty.onChange(resizeListener)
    }

    private fun attachListeners() {
        if (!active) return
        showTooltip()
    }

    override fun onLaunch() {
        val analyticsEvent = this.analyticsEvent
        if (analyticsEvent != null) {
            Analytics.logEvent(analyticsEvent, null)
        }
        window.glThreadController.post { attachListeners() }
    }

    override fun doDismiss() {
        super.doDismiss()
        // Cleanup runs on the GL thread, the thread where showTooltip created the tooltip and
        // added the listeners.
        window.glThreadController.post { attachOnReady() }
    }
}
