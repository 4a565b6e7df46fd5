/*
 * Runs a two-step on-screen tutorial that teaches the user to open and close the HUD panel,
 * driving an animated finger image, a description label and a close button added to the HUD
 * screen. start() picks the first step from whether the HUD is open and from any mode passed
 * earlier through requestedMode, then hooks HUD, inspector folder, screen size and ticker
 * listeners. Each tick animates the finger or pulses the inspector folder, depending on the
 * current mode. HUD toggle events move the tutorial to the other step or end it. finish() unhooks
 * everything once, removes the added views and fires the dispose signal, which the listeners'
 * checks of disposed and started rely on.
 */
package tutorial

import android.view.animation.AccelerateDecelerateInterpolator
import app.hud.RsButton
import app.indicators.TemperatureIndicator
import app.momentview.AbstractMomentView
import app.momentview.InspectorFolder
import app.preload.AppWindow
import app.screen2.HudPanel
import app.timebar.TimeBar
import device.Device
import geometry.Point2
import i18n.Localizer
import analytics.Analytics
import logging.Log
import app.thread.Clock
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import time.Ticker
import yo.core.options.GeneralOptions

class TutorialHudSwipeController(private val win: AppWindow) {
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: RsButton
    private lateinit var closeButton: RsButton
    /**
     * UI theme scale captured in start(); every finger size is this times the touch system scale,
     * times a press factor while animating.
     */
    private var fingerScale: Float = 0.0f

    private lateinit var hud: HudPanel
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var inspector: AbstractMomentView
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: TimeBar
    /**
     * Time origin of the finger animation; resetting it restarts the cycle at the press phase.
     */
    private var startTime: Long = 0
    private lateinit var ticker: Ticker

    /**
     * Only stored by requestedMode(); it affects start() and the step-switch decision in
     * hudToggleListener.
     */
    private var requestedMode: Int = 0
    private var mode: Int = 0
    /**
     * Mode chosen by start(); it decides whether one HUD toggle ends the tutorial or a second step
     * follows.
     */
    private var initialMode: Int = 0

    /**
     * Countdown in ms before the close button appears; -1 means no countdown is running.
     */
    private var hideDelay: Long = -1
    private var fingerX: Float = 0.0f
    private var fingerBaseY: Float = 0.0f
    /**
     * Vertical travel of the swipe animation, set by updateLayout() to minus twice the finger's
     * height, so the finger moves up.
     */
    private var swipeDistance: Float = 0.0f
    private var started: Boolean = false
    /**
     * Set at the start of finish() so that later layout requests are ignored.
     */
    private var disposed = false

    private val disposeEvent: BooleanSignal = BooleanSignal()

    private val easing = AccelerateDecelerateInterpolator()

    private val stageListener = EventListener<Any?> { updateLayout() }

    /**
     * The dispatched value is cast to Number and passed on, although onTick() measures time with
     * ticker.deltaMs instead.
     */
    private val tickListener = EventListener<Any?> { value ->
        onTick((value as Number).toLong())
    }

    /**
     * When the HUD reports it opened, the inspector folder skin is deselected and the finger is
     * shown or hidden again.
     */
    private val hudStateListener = EventListener<Any?> {
        inspectorFolder.skin.isSelected = false
        updateVisibility()
    }

    /**
     * Advances the tutorial on each HUD toggle: closing the HUD in swipe-up mode and opening it in
     * swipe-down mode each complete a step. The tutorial ends when the step just finished is the
     * second one (or when swipe-up was requested); otherwise the other mode starts.
     */
    private val hudToggleListener = EventListener<Any?> {
        updateVisibility()
        if (this.mode == MODE_SWIPE_UP_FROM_BOTTOM) {
            if (!this.hud.isOpen) {
                this.hud.swipeController.setHintOffset(0.0f)
                // If the tutorial began in swipe-down mode, both steps are now done.
                if (this.initialMode == MODE_SWIPE_DOWN_FROM_TOP) {
                    logCompletion()
                    return@EventListener
                }
                this.mode = MODE_SWIPE_DOWN_FROM_TOP
                val scale = this@TutorialHudSwipeController.win.glView.stage2.touchSystem.scale
                val fingerImage = this@TutorialHudSwipeController.fingerImage
                // Drops the press factor that moveFinger() may have left on the finger, so it
                // shows at rest size under the indicator.
                fingerImage.scaleX = fingerScale * scale
                fingerImage.scaleY = fingerScale * scale
                updateDescription()

            }
        } else if (this.mode == MODE_SWIPE_DOWN_FROM_TOP) {

            if (this.hud.isOpen) {
                Clock.threadController.post {
                    GeneralOptions.setHudSwipeDownDone(true)
                }
                // Ends here if swipe-up was the first step or was requested, so swipe-up is never
                // entered a second time.
                if (this.initialMode == MODE_SWIPE_UP_FROM_BOTTOM || this.requestedMode == MODE_SWIPE_UP_FROM_BOTTOM) {
                    logCompletion()
                    return@EventListener
                }
                this.mode = MODE_SWIPE_UP_FROM_BOTTOM
                val closeButtonScheduled = this.closeButton.isVisible
                // Arms a 2000 ms countdown only when the close button is still hidden; onTick()
                // then reveals it.
                if (!closeButtonScheduled) {
                    hideDelay = 2000
                }
                updateVisibility()
                moveFinger()
                updateDescription()
            }
        }
        // Reached only when the tutorial keeps running; early returns skip the layout because
        // finish() has already run.
        this.updateLayout()
    }

    /**
     * In swipe-down mode after a swipe-up start, any inspector view change removes the description
     * label permanently.
     */
    private val inspectorOpenListener = EventListener<Any?> { _ ->
        if (this.mode == MODE_SWIPE_DOWN_FROM_TOP) {

            val initialMode = this@TutorialHudSwipeController.initialMode
            if (initialMode == MODE_SWIPE_UP_FROM_BOTTOM) {
                this.descriptionLabel.parent?.removeChild(this.descriptionLabel)
            }
        }
    }


    /**
     * Closing dismisses the tutorial: the HUD hint offset is reset, the closed flag is stored on
     * the clock thread, and finish() runs without logging completion.
     */
    private val closeButtonClickListener: EventListener<Any?> = object : EventListener<Any?> {
        private fun handleClick(value: RsButton) {
            if (mode == MODE_SWIPE_UP_FROM_BOTTOM) {
                hud.swipeController.setHintOffset(0.0f)
            }

            Clock.threadController.post {
                GeneralOptions.setHudSwipeTutorialClosed(true)
            }

            finish()
        }

        override fun onEvent(event: Any?) {
            handleClick(event as RsButton)
        }
    }

    /**
     * Positions and scales the finger for the swipe-up animation from the elapsed time, and moves
     * the HUD hint offset in step with it. It does nothing while the finger is hidden.
     */
    private fun moveFinger() {
        val scale = this.win.glView.stage2.touchSystem.scale
        val elapsed = time.Clock.now() - this.startTime
        if (this.fingerImage.isVisible) {
            // 2 second cycle: press, release, then swipe upwards
            val phase = Math.abs(elapsed % 2000.0f / 2000.0f)
            var tmpX = this.fingerX
            var tmpY = this.fingerBaseY
            var scaleFactor = 1.0f
            if (phase < 0.2) {
                scaleFactor = 1.3f
            } else if (phase < 0.4) {
                // Shrinks the finger linearly from 1.3 to 1.0 over phases 0.2 to 0.4; e.g. phase
                // 0.3 gives 1.3 - 0.1*0.3/0.2 = 1.15.
                scaleFactor = 1.3f - (phase - 0.2f) * 0.3f / 0.2f
            } else {
                // The last 60% eases the finger from fingerBaseY by swipeDistance.
                // swipeDistance is negative, so the finger moves up.
                val sp = easing.getInterpolation((phase - 0.4f) / 0.6f)
                tmpY += swipeDistance * sp
                scaleFactor = 1.0f
            }
            this.fingerImage.x = tmpX
            this.fingerImage.y = tmpY
            this.fingerImage.scaleX = fingerScale * scaleFactor * scale
            this.fingerImage.scaleY = fingerScale * scaleFactor * scale
            // Swipe progress 0..1 during the last 60% of the cycle, and 1 otherwise.
            var hudAlpha = if (phase > 0.4 && phase < 1) ((phase - 0.4f) / 0.6f) else 1.0f
            // The offset is 0 at progress 0 and 1 and bottoms out mid-swipe; e.g. phase 0.7 gives
            // progress 0.5 and offset -37.5 * scale, so the HUD is nudged along with the finger
            // and then returns.
            hud.swipeController.setHintOffset((Math.abs(hudAlpha - 0.5f) - 0.5f) * 75 * scale)
        }
    }

    /**
     * The dt argument is unused; the countdown subtracts ticker.deltaMs.
     */
    private fun onTick(dt: Long) {
        val tickDelta = this.ticker.deltaMs
        if (hideDelay != -1L) {
            hideDelay -= tickDelta
            // When the countdown passes zero it is disarmed, and the close button is shown only if
            // the mode is still swipe-up.
            if (hideDelay < 0) {
                hideDelay = -1L
                if (mode == MODE_SWIPE_UP_FROM_BOTTOM) {
                    closeButton.isVisible = true
                }
            }
        }
        if (mode == MODE_SWIPE_UP_FROM_BOTTOM) {
            moveFinger()
        } else if (mode == MODE_SWIPE_DOWN_FROM_TOP) {
            // pulse the inspector folder between 0.2 and 1.0 alpha once per second
            val phase = Math.abs(time.Clock.now() % 1000 / 1000.toFloat() - 0.5f) * 0.8f * 2 + 0.2f
            inspectorFolder.alpha = phase
        }

    }

    private fun updateDescription() {
        val r = if (mode == MODE_SWIPE_UP_FROM_BOTTOM) {
            Localizer.translate("To hide weather information, drag it upwards")
        } else {
            Localizer.translate("Tap the temperature to reveal weather information")
        }
        descriptionLabel.text = r
    }

    /**
     * Hides the finger while the HUD is being swiped and shows it otherwise; each change restarts
     * the animation cycle.
     */
    private fun updateVisibility() {
        val hudSwipingInAction: Boolean = this.hud.isSwiping()
        val shouldBeVisible: Boolean = !hudSwipingInAction
        if (this.fingerImage.isVisible != shouldBeVisible) {
            this.startTime = time.Clock.now()
            this.fingerImage.isVisible = shouldBeVisible
            // Restores the folder's full alpha when a swipe begins, so the pulse does not stay
            // part-faded.
            if (this.mode == MODE_SWIPE_DOWN_FROM_TOP && hudSwipingInAction) {
                inspectorFolder.alpha = 1.0f
            }
        }

    }

    private fun logCompletion() {
        Analytics.logEvent("tut_hud_swipe_done", null)
        finish()
    }

    /**
     * Can run more than once: listener and view removal is guarded by started, but disposeEvent is
     * dispatched on every call.
     */
    private fun finish() {
        disposed = true
        if (started) {
            started = false
            ticker.onTick.remove(tickListener)
            hud.onOpened.remove(hudStateListener)
            hud.onToggled.remove(hudToggleListener)

            inspectorFolder.alpha = 1.0f
            inspectorFolder.onViewChange.remove(inspectorOpenListener)

            win.glView.screen.sizeSignal.remove(stageListener)

            this.fingerImage.parent?.removeChild(this.fingerImage)
            this.descriptionLabel.parent?.removeChild(this.descriptionLabel)

            closeButton.onClick.remove(closeButtonClickListener)
            closeButton.parent?.removeChild(closeButton)
        }

        disposeEvent.dispatch(null)
    }

    /**
     * Places the finger for the current mode and puts the description label and close button under
     * the HUD.
     */
    private fun updateLayout() {
        if (disposed) return
        val hud = this.win.glView.screen
        val stage = this.win.glView.stage2
        val controlManager = stage.touchSystem
        val scale = controlManager.scale
        val portrait = stage.width < stage.height

        if (this.mode == MODE_SWIPE_UP_FROM_BOTTOM) {
            val icon = Point2()
            // The swipe-up target is the full inspector view when it is active, else the time bar
            // if visible, else the mini indicator. The target's centre is converted to global and
            // then into the finger's parent coordinates.
            if (this.inspectorFolder.isFullViewActive()) {
                icon.values[0] = this.inspector.x + this.inspector.width / 2
                icon.values[1] = this.inspector.y + this.inspector.height / 2
                this.inspector.requireParent().localToGlobal(icon, icon)
            } else {
                if (this.timeBar.isVisible) {
                    icon.values[0] = this.timeBar.x + this.timeBar.width / 2
                    icon.values[1] = this.timeBar.y + this.timeBar.height / 2
                    this.timeBar.requireParent().localToGlobal(icon, icon)
                } else {
                    icon.values[0] = this.indicator.x + this.indicator.width / 2
                    icon.values[1] = this.indicator.y + this.indicator.height / 2
                    this.indicator.requireParent().localToGlobal(icon, icon)
                }
            }

            fingerImage.requireParent().globalToLocal(icon, icon)
            // A new horizontal target restarts the animation so the finger does not jump
            // mid-swipe.
            if (this.fingerX != icon.values[0]) {
                fingerX = icon.values[0]
                startTime = time.Clock.now()
            }

            this.fingerBaseY = icon.values[1]
            this.swipeDistance = -(2 * DisplayUtil.getHeightOf(this.fingerImage))
            this.moveFinger()
        } else if (this.mode == MODE_SWIPE_DOWN_FROM_TOP) {
            indicator.validateNow()
            // Swipe-down places the finger centred just below the indicator, 2 * scale under its
            // bottom edge.
            val p = Point2(indicator.x + indicator.width / 2, indicator.y + indicator.height + 2 * scale)
            indicator.requireParent().localToGlobal(p, p)
            this.fingerImage.requireParent().globalToLocal(p, p)
            this.fingerImage.x = p.values[0]
            this.fingerImage.y = p.values[1]
        }

        this.descriptionLabel.validate()
        val label = checkNotNull(this.descriptionLabel.label)
        // e.g. stage width 400 and scale 2 give min(380, 600) = 380; the second validate()
        // measures the label again at the new width before it is centred.
        label.maxWidth = Math.min(stage.width - 10.0f * scale, 300.0f * scale)
        this.descriptionLabel.invalidate()
        this.descriptionLabel.validate()
        val labelX = ((stage.width / 2 - this.descriptionLabel.width / 2).toInt())
        val hudDisplayElement = hud.hud
        // Label top is the HUD height plus its current swipe offset, or on landscape tablets 25 *
        // scale below the time bar.
        var dTop = ((hudDisplayElement.height +
                this.hud.swipeController.offset).toInt())
        if (Device.isTablet() && !portrait) {
            val timeBar = hud.timeBarController.view
            dTop = ((timeBar.y + timeBar.height + 25 * scale).toInt())
        }

        dTop += if (this.mode == MODE_SWIPE_UP_FROM_BOTTOM) (25 * scale).toInt() else (50 * scale).toInt()


        this.descriptionLabel.x = labelX.toFloat()
        this.descriptionLabel.y = dTop.toFloat()
        this.closeButton.validate()
        // Centres the close button on the label's top-right corner.
        this.closeButton.x = labelX.toFloat() + this.descriptionLabel.width - this.closeButton.width / 2
        this.closeButton.y = dTop.toFloat() - this.closeButton.height / 2
    }

    /**
     * Takes effect only if called before start(), apart from the step-switch check in
     * hudToggleListener.
     */
    fun requestedMode(newMode: Int) {
        if (requestedMode == newMode) return
        requestedMode = newMode
    }

    /**
     * Expects that requestedMode() has been called already, if at all; the order below matters
     * because updateVisibility() and updateLayout() read the mode and the views set up before
     * them.
     */
    fun start() {
        if (started) Log.error(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        started = true
        val eventLogger = Analytics
        eventLogger.logEvent("tut_hud_swipe_start", null)
        val landscapeHud = this.win.glView.screen
        val controlManager = this.win.glView.stage2.touchSystem
        val scale = controlManager.scale
        this.disposed = false
        this.hud = landscapeHud.hud
        this.hud.onOpened.add(this.hudStateListener)
        this.hud.onToggled.add(this.hudToggleListener)
        val controller = landscapeHud.inspectorFolderController
        this.indicator = controller.getMiniView()
        inspector = controller.getFullView()
        inspectorFolder = controller
        inspectorFolder.onViewChange.add(inspectorOpenListener)
        this.timeBar = landscapeHud.timeBarController.view

        fingerScale = controlManager.theme.uiScale
        val fingerImage = checkNotNull(this.win.stage).getRequiredImage("finger")
        this.fingerImage = fingerImage
        fingerImage.pivotX = 72.0f
        fingerImage.pivotY = 0.0f
        fingerImage.scaleX = this.fingerScale * scale
        fingerImage.scaleY = this.fingerScale * scale
        landscapeHud.addChild(this.fingerImage)
        val descriptionLabel = RsButton()
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = controlManager.requireScreen().mediumFontStyle
        descriptionLabel.setFocusTarget(landscapeHud.hudReadConflict)
        this.descriptionLabel = descriptionLabel
        landscapeHud.addChild(this.descriptionLabel)
        val closeButton = RsButton()
        closeButton.name = "close-button"
        closeButton.init()
        val space = 50 * scale
        closeButton.minHeight = space
        closeButton.minWidth = space
        this.closeButton = closeButton
        landscapeHud.addChild(this.closeButton)
        closeButton.isVisible = false
        closeButton.onClick.add(this.closeButtonClickListener)
        // With no requested mode and the HUD already open, the close button countdown starts at
        // once.
        if (this.requestedMode == MODE_UNDEFINED && this.hud.isOpen) {
            this.hideDelay = 2000L
        }
        landscapeHud.sizeSignal.add(this.stageListener)
        this.mode = MODE_SWIPE_UP_FROM_BOTTOM
        // The HUD being closed, or a swipe-up request, selects swipe-down mode; an error is logged
        // if the HUD is open when this branch is taken.
        if (!this.hud.isOpen || this.requestedMode == MODE_SWIPE_UP_FROM_BOTTOM) {
            if (this.hud.isOpen) {
                Log.error(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            }

            this.mode = MODE_SWIPE_DOWN_FROM_TOP
        }
        this.initialMode = mode
        this.updateDescription()
        this.startTime = time.Clock.now()
        this.ticker = landscapeHud.rootView.glStage.clock
        this.ticker.onTick.add(this.tickListener)

        this.updateVisibility()
        this.updateLayout()
    }

    /**
     * Does nothing once finish() has already run, whether through completion or the close button.
     */
    fun stop() {
        if (!disposed) finish()
    }

    fun getDisposeEvent(): BooleanSignal {
        return this.disposeEvent
    }

    companion object {

        val MODE_UNDEFINED = 0
        val MODE_SWIPE_UP_FROM_BOTTOM = 1
        val MODE_SWIPE_DOWN_FROM_TOP = 2
    }
}
