/*
 * Shows a single "LIVE" button in a horizontal container that slides in beside an anchor x while
 * the main moment is not live, and slides out when it is. Moment changes call updateVisibility,
 * which checks isLiveButtonAllowed and moves the container through animateX, or jumps it straight
 * there after forceRefresh. Clicking scrolls the time bar to now and switches the moment to live.
 * Locale changes relabel the button on the screen's thread and re-place it, because the label
 * width feeds computeX. dispose detaches these listeners and disposes the X tween.
 */
package app.screen2

import animation.Animation2
import animation.AnimationListener
import animation.Tween
import i18n.Localizer
import device.Device
import rs.core.event.EventListener
import app.hud.ControlManager
import app.hud.RsButton
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.layout.HorizontalLayout
import app.thread.Clock
import debug.DebugFlags
import tween.TweenFactory

class LiveButtonPresenter(private val screen: LandscapeHudView) {
    private val container: LayoutContainer2
    private val button: RsButton
    /**
     * Anchor x given by setParentX; computeX offsets the container from it.
     */
    private var parentX = 0f
    /**
     * Starts true, so the button counts as shown until a moment change or forceRefresh recomputes
     * it.
     */
    private var shown = true
    private var animation: Tween? = null
    /**
     * NaN never equals a float, so the first animateX call always gets past its early return.
     */
    private var targetX = Float.NaN
    /**
     * Set by forceRefresh and consumed by the next visibility flip, which then jumps instead of
     * animating; it stays set while the allowed state does not change.
     */
    private var needsVisibilityUpdate = false
    private var disposed = false
    private val deferredUpdate: (Any?) -> Unit
    private val buttonStateListener: EventListener<RsButton>
    private val weatherListener: EventListener<Any?>
    private val animationListener: AnimationListener

    init {
        val layout = HorizontalLayout()
        layout.verticalAlign = 2
        // Gap scales with the stage metrics, e.g. 8 at scale 2.
        layout.gap = 4 * getMetrics().scale
        container = LayoutContainer2(layout)
        button = RsButton()
        // Runs on locale change; the label is refreshed on the screen's thread
        deferredUpdate = { screen.threadController.post { updateButton() } }
        buttonStateListener = object : EventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                // Scrolls the time bar to now before switching the moment to live; on mobile a
                // highlighted button also re-enables the forecast panel.
                screen.timeBarController.getOrCreateView().scrollToNow()
                screen.rootView.clientController.momentController.goLive()
                if (Device.isMobile() && button.isHighlighted()) {
                    screen.forecastPanelController.view.onEnabledChanged(true)
                }
            }
        }
        weatherListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateVisibility()
            }
        }
        animationListener = object : AnimationListener {
            override fun onAnimationCancel(animation: Animation2) {
            }

            override fun onAnimationEnd(animation: Animation2) {
                // On mobile the button is hidden only after a slide-out has finished, so the
                // motion stays visible.
                if (Device.isMobile()) {
                    getButton().isVisible = isShown()
                }
                getContainer().invalidate()
            }

            override fun onAnimationRepeat(animation: Animation2) {
            }

            override fun onAnimationStart(animation: Animation2) {
                // On mobile the button is made visible as any slide starts, including a slide-out.
                if (Device.isMobile()) {
                    getButton().isVisible = true
                }
                getContainer().invalidate()
            }
        }
        // On mobile the button starts invisible until an animation starts or a forced refresh
        // shows it.
        if (Device.isMobile()) {
            button.isVisible = false
        }
        button.name = "yo-live-button"
        button.setMotionAllowed(false)
        button.init()
        button.setFocusTarget(screen.hudReadConflict)
        button.onClick.add(buttonStateListener)
        button.getOrCreateLabel().text = Localizer.translate("LIVE")
        container.addChild(button)
        screen.rootView.clientController.mainMomentModel.moment.onChange.add(weatherListener)
        // Registration goes through Clock.mainThread, and dispose removes it the same way.
        Clock.mainThread.post { Localizer.onChange.add(deferredUpdate) }
    }

    private fun getMetrics(): ControlManager {
        return screen.requireStage().touchSystem
    }

    fun dispose() {
        disposed = true
        Clock.mainThread.post { Localizer.onChange.remove(deferredUpdate) }
        button.onClick.remove(buttonStateListener)
        screen.rootView.clientController.mainMomentModel.moment.onChange.remove(weatherListener)
        val animation2 = animation
        animation2?.dispose()
    }

    fun getContainer(): LayoutContainer2 {
        return container
    }

    fun getButton(): RsButton {
        return button
    }

    fun isShown(): Boolean {
        return shown
    }

    private fun isLiveButtonAllowed(): Boolean {
        // Allowed only when the moment is not live, no live transition is pending, displayMode is
        // not 2 and overlays are not hidden by the debug flag.
        return !screen.rootView.clientController.mainMomentModel.moment.isLive() && !screen.rootView.clientController.momentController.isLiveTransitionPending() && screen.displayMode != 2 && !DebugFlags.hideOverlays
    }

    fun forceRefresh() {
        needsVisibilityUpdate = true
        updateVisibility()
    }

    fun setParentX(x: Float) {
        // Sets x directly with no animation, and only when the anchor actually changes.
        if (parentX == x) return
        parentX = x
        container.x = computeX()
    }

    /**
     * With parentX 100, hudPadding 16 and width 60: left-to-right gives 116 when shown and 40 when
     * hidden; right-to-left gives 24 when shown and 100 when hidden, so a hidden button sits just
     * outside the anchor.
     */
    private fun computeX(): Float {
        return if (Localizer.isRtl) {
            if (shown) parentX - screen.hudPadding - button.width else parentX
        } else {
            if (shown) parentX + screen.hudPadding else parentX - button.width
        }
    }

    private fun animateX(x: Float) {
        // Repeated requests for the same target do not restart the tween.
        if (targetX == x) return
        targetX = x
        val current = animation
        if (current == null) {
            // The first placement jumps straight to the target without animating
            val animation2 = TweenFactory.createXTween(container)
            animation2.duration = 500
            container.x = x
            animation2.addListener(animationListener)
            animation = animation2
            return
        }
        // A later move retargets the tween, cancels it if running and restarts it with its 500 ms
        // duration.
        current.target = x
        if (current.isRunning) {
            current.cancel()
        }
        current.start()
    }

    private fun updateButton() {
        val locale = Localizer.translate("LIVE")
        button.getOrCreateLabel().text = locale
        // Remeasures the button so computeX uses the new label width.
        button.invalidate()
        button.validate()
        button.setFocusEnabled(false)
        container.x = computeX()
    }

    private fun updateVisibility() {
        val targetShown = isLiveButtonAllowed()
        // Acts only when the allowed state flips; the screen is invalidated because the button's
        // footprint changes.
        if (shown != targetShown) {
            shown = targetShown
            screen.invalidate()
            if (needsVisibilityUpdate) {
                if (Device.isMobile()) {
                    button.isVisible = targetShown
                }
                val running = animation
                // A forced update cancels any slide, jumps to the new x and records it as targetX,
                // so a later animateX to the same spot is skipped.
                if (running != null && running.isRunning) {
                    running.cancel()
                }
                targetX = computeX()
                container.x = targetX
                needsVisibilityUpdate = false
                return
            }
            // Hiding always animates out with focus turned off; showing turns focus on but
            // animates only while the button has a parent.
            if (!targetShown) {
                button.setFocusEnabled(false)
                animateX(computeX())
            } else {
                button.setFocusEnabled(true)
                if (button.parent != null) {
                    animateX(computeX())
                }
            }
        }
    }

    /** Moves the button to where it belongs now, without animating. */
    fun updatePosition() {
        container.x = computeX()
    }

    /** A hidden button slides out and takes no room in its column. */
    val isFloating: Boolean
        get() = !shown
}
