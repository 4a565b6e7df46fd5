/*
 * Builds the time indicator once and keeps its label's blinking and expandable state in step with
 * the moment model, the HUD mode and the display mode. getOrCreateView creates the view, attaches
 * a tap listener that shows a hidden HUD and subscribes three listeners. dispose removes these,
 * and returns at once if the view was never created. Moment events and HUD mode changes rerun
 * updateLayout, while size changes only invalidate the screen.
 */
package app.screen2

import app.skin.TapListener
import time.Clock
import app.indicators.TimeIndicator
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent
import yo.lib.mp.model.options.UiOptions

class HudButtonController(private val screen: LandscapeHudView) {

    lateinit var view: TimeIndicator
        private set

    private var tapListener: TapListener? = null

    /**
     * Reruns layout on every moment model event, because the moment's live state and local time
     * both feed the blink rule.
     */
    private val hudListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private val touchHandler = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            screen.invalidate()
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private fun onViewTouched() {
        // Taps only show the HUD; when it is already visible they do nothing.
        if (UiOptions.hud.isVisible) return

        val hud = screen.hud
        hud.show()
    }

    fun getOrCreateView(): TimeIndicator {
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    private val interactionListener = object : TapListener.TapHandler {
        override fun handle(e: PointerEvent) {
            onViewTouched()
        }
    }

    private fun createView(): TimeIndicator {
        val clientController = screen.rootView.clientController
        view = TimeIndicator(screen.rootView, clientController.mainMomentModel.moment)
        view.setDefaultSkin(screen.skin)
        view.isInteractive = true
        val tapListener = TapListener()
        tapListener.attach(view, interactionListener)
        this.tapListener = tapListener

        screen.rootView.clientController.mainMomentModel.eventDispatcher.add(hudListener)
        view.sizeSignal.add(touchHandler)
        screen.hud.model.onModeChange.add(layoutListener)
        return view
    }

    fun dispose() {
        if (!::view.isInitialized) return
        tapListener?.detach()
        tapListener = null

        screen.rootView.clientController.mainMomentModel.eventDispatcher.remove(hudListener)
        view.sizeSignal.remove(touchHandler)
        screen.hud.model.onModeChange.remove(layoutListener)
    }

    fun refresh() {
        updateLayout()
    }

    private fun updateLayout() {
        val momentModel = screen.rootView.clientController.mainMomentModel
        val hudModel = screen.hud.model
        // The last forecast interval's start, shifted into the moment's time zone, marks where
        // forecast data ends, and at or past it the label blinks; with no intervals this part of
        // the rule never applies.
        val lastInterval = screen.rootView.clientController.locationModel.forecast.timeline.intervals().lastOrNull()
        val isBlinking = if (lastInterval != null) {
            val start = Clock.shiftByHours(lastInterval.gmt(), momentModel.moment.timeZone)
            Clock.compare(momentModel.moment.localTime, start, true) >= 0
        } else false
        view.timeLabel.apply {
            // Blinks in display mode 2, when a non-live moment is shown in HUD mode 1, or past the
            // forecast end; expandable only in display mode 0.
            setBlinking(screen.displayMode == 2 || (!momentModel.moment.isLive() && hudModel.mode == 1) || isBlinking)
            setExpandable(screen.displayMode == 0)
        }
    }
}
