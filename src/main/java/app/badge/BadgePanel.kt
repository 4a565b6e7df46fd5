/*
 * Vertical container that shows only the badges reporting themselves active. doInit builds the
 * badge list, and start then starts each badge, subscribes to its onChange and adds the active
 * ones as children. After that, each BadgeEvent adds or removes its badge. updateLayout points a
 * DobSlider bound to the panel at the screen; doDispose unsubscribes and disposes the badges, then
 * stops any running tween.
 */
package app.badge

import app.screen.BaseScreen
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.DobSlider
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.layout.VerticalLayout

class BadgePanel(private val view: BaseScreen) : LayoutContainer2(BadgePanel.defaultStyle) {
    private val badges = ArrayList<Badge>()
    private val layoutHelper = DobSlider(this)

    private val badgeListener: EventListener<Any?>

    init {
        this.badgeListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                val event = e as BadgeEvent
                val badge = event.badge
                // The event's badge becomes a child when isActive() is true and is removed
                // otherwise, so membership follows each change report.
                DisplayUtil.addOrRemoveChild(this@BadgePanel, event.badge, badge.isActive())
            }
        }
    }

    /** Shows or hides the badges; the panel itself stays. */
    fun setContentVisible(visible: Boolean) {
        children.forEach { it.isVisible = visible }
    }

    override fun doDispose() {
        val n = this.badges.size

        for (i in 0 until n) {
            val badge = this.badges[i]
            // Unsubscribing first keeps the panel from reacting to the badge while it is being
            // disposed.
            badge.onChange.remove(this.badgeListener)
            if (!badge.isDisposed) {
                badge.dispose()
            }
        }

        this.badges.clear()

        if (this.layoutHelper.sliding) {
            this.layoutHelper.stopTween()
        }

        super.doDispose()
    }

    override fun doInit() {
        super.doInit()

        // Badges are only listed here, not added as children, so start must run after this or it
        // iterates an empty list.
        this.badges.add(MomentBadge(this.view))
        this.badges.add(EggHuntBadge(this.view))
        this.badges.add(FootballHintWidget(this.view))
    }

    fun start() {
        val n = this.badges.size

        for (i in 0 until n) {
            val badge = this.badges[i]
            // Each badge starts before the listener is attached, so a change it reports during
            // start is missed; the isActive check below covers that case.
            badge.start()
            badge.onChange.add(this.badgeListener)
            if (badge.isActive()) {
                this.addChild(badge)
            }
        }
    }

    fun updateLayout(parkMode: Boolean) {
        val box = this.view.screen
        this.x = 0f
        this.layoutHelper.box = box
        this.layoutHelper.setDirection(if (parkMode) 1 else 2)
        this.layoutHelper.play()
    }

    companion object {
        /**
         * The getter builds a fresh VerticalLayout on every read.
         */
        private val defaultStyle: VerticalLayout
            get() = createStyle()

        private fun createStyle(): VerticalLayout {
            return VerticalLayout()
        }
    }
}
