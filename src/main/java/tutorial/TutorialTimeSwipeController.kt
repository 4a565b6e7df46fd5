/*
 * Runs a timed, multi-step onboarding overlay that teaches the user to swipe through time and then
 * return with the LIVE button. start() builds a finger image, an arrow, a description label and a
 * close button, then hooks pan, scroll-lock, moment-change, resize and locale signals. The private
 * step field (1 swipe, 2 swipe again, 3 press LIVE, 4 final message) drives every listener,
 * updateLayout and checkProgress. A repeating Timer calls checkProgress, which animates the finger
 * and ends the tutorial when the idle deadline passes. stop() undoes the setup according to the
 * step it was in and fires eventDispatcher.
 */
package tutorial

import i18n.Localizer
import geometry.Point2
import logging.Log
import device.Device
import time.Timer
import time.WeatherState
import app.hud.HighlightWidget
import app.hud.DeviceType
import app.hud.RsButton
import app.preload.AppWindow
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.SubTextureImage
import time.Clock
import debug.DebugFlags

class TutorialTimeSwipeController constructor(private val win: AppWindow) {
    /**
     * Becomes 1 only when checkProgress ends the tutorial because the deadline passed outside
     * debug and test runs; it stays 0 otherwise.
     */
    internal var status: Int = 0
        private set

    /**
     * 0 means idle; stop() resets it to 0 before teardown, so listeners that fire later see no
     * active step.
     */
    private var step = 0
    private var started = false
    private var swipeCount = 0
    /**
     * Stays 0 until the first scroll-lock start is recorded; tickListener ignores pan ends until
     * then.
     */
    private var lastSwipeTime: Long = 0
    private lateinit var fingerImage: SubTextureImage
    private lateinit var arrowMc: SubTextureImage
    private lateinit var descriptionLabel: RsButton
    private lateinit var closeButton: RsButton

    /**
     * The theme's UI scale; the code multiplies it by the touch-system scale for every image scale
     * it sets.
     */
    private var scale = 0f

    private lateinit var timer: Timer
    /**
     * Anchor of the 4000-unit finger cycle in animateFinger.
     */
    private var startTime: Long = 0
    /**
     * Idle deadline, pushed 10000 ahead of Clock.now() by every user event; checkProgress compares
     * it with the clock.
     */
    private var endTime: Long = 0

    internal var isFinished: Boolean = false

    internal var isCompact: Boolean = false

    /**
     * When true, the first qualifying pan end goes straight to the LIVE step and skips step 2.
     */
    internal var isTutorialAllowed: Boolean = false

    /**
     * Any moment change counts as activity; in step 3, returning to the live moment finishes the
     * tutorial.
     */
    private val weatherListener = object : EventListener<WeatherState> {
        override fun onEvent(value: WeatherState) {
            resetDeadline()
            if (step != 3) {
                return
            }
            if (win.momentController.moment.isLive()) {
                showFinalStep()
            }
        }
    }

    /**
     * The work is posted to the GL thread, so label text and layout change there and not on the
     * thread that fired the locale change.
     */
    private val readyCallback: (Any?) -> Unit = {
        win.glThreadController.post {
            updateDescription()
            updateLayout()
        }
    }

    /**
     * On scroll-lock start, hides the finger and records the moment time; tickListener measures
     * the next pan's distance from this time.
     */
    private val hideFingerListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            fingerImage.isVisible = false
            lastSwipeTime = win.momentController.moment.currentTime()
        }
    }

    /**
     * Pan end: advances the steps only if the pan moved the time forward by at least two whole
     * hours.
     */
    private val tickListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            if (lastSwipeTime == 0L) {
                return
            }
            fingerImage.isVisible = true
            val timeController = win.momentController.moment
            // timePassed / 3600000L is integer Long division, so 7,000,000 gives 1 and returns,
            // while 7,200,000 gives 2 and passes. A backward swipe gives a negative value and also
            // returns.
            val timePassed = timeController.localTime - lastSwipeTime
            if (timePassed / 3600000L < 2f) {
                return // 2 hours
            }
            // On the second qualifying swipe, or the first when isTutorialAllowed, the swipe stage
            // ends. If the moment is already live, there is no LIVE button to press, so the code
            // logs an error and stops.
            if (swipeCount >= 1 || isTutorialAllowed) {
                if (!timeController.isLive()) {
                    removeArrow()
                    startSwipeStep()
                    return
                }
                Log.error(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                stop()
                return
            }
            // On the first qualifying swipe, the code moves to the "one more time" prompt.
            if (swipeCount == 0) {
                step = 2
                resetDeadline()
                updateDescription()
                updateLayout()
            }
            swipeCount++
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private val closeListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            isFinished = true
            stop()
        }
    }

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            checkProgress()
        }
    }

    /**
     * Positions the finger (step 3), the description label, the close button and the arrow for the
     * current step and stage size. Resizes and locale changes call it again.
     */
    private fun updateLayout() {
        val glView = win.glView

        val screen = glView.screen

        val stage = glView.stage2
        val scale = stage.touchSystem.scale
        val stageWidth = stage.width
        val vertical = stage.width < stage.height

        // Places the finger under the LIVE button. The point is 35*scale from the left of the
        // button's parent, at the button's bottom, converted to global and then to the finger
        // parent's coordinates, plus a 5*scale gap.
        if (step == 3) {
            val ab = screen.liveButtonController.getButton()
            val gap = 5 * scale

            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                ab.validateNow()
                val fingerPoint = Point2(35 * scale, ab.y + ab.height)
                val parent = ab.parent ?: return
                parent.localToGlobal(fingerPoint, fingerPoint)
                val localPoint = fingerImage.requireParent().globalToLocal(fingerPoint)
                fingerImage.x = localPoint.values[0]
                fingerImage.y = localPoint.values[1] + gap
            }
        }

        descriptionLabel.validate()
        val tf = checkNotNull(descriptionLabel.label)
        // The label is capped at 300*scale but keeps a 10*scale margin on narrow stages; for
        // example, width 1080 at scale 3 gives min(1050, 900) = 900.
        val descriptionWidth = Math.min(stageWidth - 10 * scale, 300f * scale)
        tf.maxWidth = descriptionWidth
        descriptionLabel.invalidate()
        descriptionLabel.validate()

        var descYPos = 0
        var descXPos = 0
        when (step) {
            // Centered horizontally. Vertically it sits below the HUD, or in landscape below the
            // top bar plus 25*scale on tablets and 45*scale on phones, then offset by the top
            // inset and 5*scale.
            1, 2 -> {
                val f2 = stageWidth / 2
                descXPos = (f2 - descriptionLabel.width / 2).toInt()
                var infoYPos: Int
                val ugly = screen.hud
                val bottomMargin = glView.insets().top() // space below
                infoYPos = ugly.height.toInt()
                if (!vertical) {
                    val tub = screen.topBar
                    if (Device.isTablet()) {
                        infoYPos = (tub.y + tub.height).toInt() + (25 * scale).toInt()
                    } else if (glView.screenLayout == DeviceType.PHONE) {
                        infoYPos = (tub.y + tub.height).toInt() + (45 * scale).toInt()
                    }
                }
                descYPos = (5 * scale).toInt() + (infoYPos + bottomMargin.toInt())

                if (isCompact) descYPos -= (35 * scale).toInt()
            }
            // In portrait the label goes under the finger's left edge, with pivotX times scale
            // subtracted. In landscape it goes to the finger's right, level with its tip.
            3 -> {
                descXPos = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
                descYPos = (fingerImage.y + fingerImage.height + 5 * scale).toInt()

                if (vertical.not()) {
                    descXPos = ((fingerImage.x - fingerImage.pivotX * fingerImage.scale) + fingerImage.width).toInt()
                    descYPos = (fingerImage.y).toInt()
                }
            }
        }
        // In step 4 the label keeps its last position while it fades out.
        if (step != 4) {
            descYPos += (20 * scale).toInt()
            descriptionLabel.x = descXPos.toFloat()
            descriptionLabel.y = descYPos.toFloat()
        }

        closeButton.validate()
        // The close button overlaps the label's top-right corner. It sits a quarter of its width
        // inside the right edge and three quarters of its height above the top.
        closeButton.x = descXPos.toFloat() + descriptionLabel.width - closeButton.width / 4
        closeButton.y = descYPos.toFloat() - closeButton.height * 3 / 4f


        // The arrow is centered on the stage, 5*scale below the label. checkProgress then runs
        // once so the finger is placed against the new arrow position at once.
        val arrowYPos = descYPos + (descriptionLabel.height + 5 * scale).toInt()
        if (step == 1 || step == 2) {
            arrowMc.y = arrowYPos.toFloat()
            arrowMc.x = stageWidth / 2f
            checkProgress()
        }
    }

    private fun resetDeadline() {
        endTime = Clock.now() + 10000
    }

    /**
     * Called on each timer tick and after layout. Step 4 tears everything down. Steps 1–3 time out
     * once the clock passes endTime, but only outside debug and test runs. Steps 1–2 also animate
     * the finger.
     */
    private fun checkProgress() {
        val now = Clock.now()
        if (step == 4) {
            timer.stop()
            stop()
            return
        }
        if (step == 1 || step == 2 || step == 3) {
            if (now > endTime) {
                if (!DebugFlags.isDebug && !DebugFlags.isTestRun) {
                    status = 1
                    stop()
                }
            }
        }
        if (step == 1 || step == 2) {
            animateFinger()
        }
    }

    /**
     * Pulses the arrow and moves the finger along it in a loop.
     */
    private fun animateFinger() {

        val stage = win.glView.stage2

        val touchManager = stage.touchSystem
        val stageWidth = stage.width

        val scale = touchManager.scale

        val animationDuration = 1000
        val t = Clock.now() % animationDuration
        // Alpha follows a triangle wave with a period of 1000: t=0 gives 1, t=500 gives 0.5, t=999
        // gives almost 1.
        var alpha = Math.abs(t.toFloat() / animationDuration - 0.5f) * 2 * 0.5f + 0.5f
        if (isCompact) alpha = 1f
        arrowMc.alpha = alpha

        val t2 = Clock.now() - startTime

        if (!fingerImage.isVisible) return

        val duration = 4000
        // f is the position in the 4000 cycle, from 0 to 1. The finger is pressed at 1.3× until
        // 0.05, shrinks to 1× by 0.1, slides from startX to endX until 0.7, grows back to 1.3× by
        // 0.75, then holds at endX.
        var f = Math.abs((t2 % duration).toFloat() / duration)

        // Compact mode freezes the finger at f=0.7, which gives scale 1 at endX.
        if (isCompact) f = 0.7f

        val scaleFactor = 0.3f
        val scaleCorrection = 1f + scaleFactor

        val startX = arrowMc.x - arrowMc.width / 2 + 20 * scale
        var xPos = startX
        val endX = arrowMc.x + arrowMc.width / 2 + 20 * scale
        val y = arrowMc.y + arrowMc.height / 2

        var fingerScale = 1f

        val leftPart = 0.05
        val urgentLeftPart = leftPart * 2
        val rightPart = 0.7
        val urgentRightPart = 0.05 + rightPart
        if (f < leftPart) {
            fingerScale = scaleCorrection
        } else if (f < leftPart * 2) {
            fingerScale = scaleCorrection - (f - leftPart.toFloat()) / leftPart.toFloat() * scaleFactor
        } else if (f < rightPart) {
            val dx = endX - xPos
            // Linear slide over f from 0.1 to 0.7; f=0.4 gives the midpoint between startX and
            // endX.
            xPos += dx * (f - urgentLeftPart.toFloat()) / (rightPart - urgentLeftPart).toFloat()
        } else if (f < urgentRightPart) {
            fingerScale = 1f + (f - rightPart.toFloat()) / 0.05f * scaleFactor
            xPos = endX
        } else {
            fingerScale = scaleCorrection
            xPos = endX
        }

        // Mirrors the finger for right-to-left locales; start() mirrors the arrow to match.
        if (Localizer.isRtl) {
            xPos = stageWidth - xPos
        }

        fingerImage.x = xPos
        fingerImage.y = y

        fingerImage.scaleX = this.scale * fingerScale * scale
        fingerImage.scaleY = this.scale * fingerScale * scale
    }

    /**
     * Maps the step to an English key and translates it; step 4 and any other step show the
     * closing message.
     */
    private fun updateDescription() {
        val s = when (step) {
            1 -> "Swipe the screen to see weather changes over time"
            2 -> "And one more time"
            3 -> "Press the 'LIVE' button to return to current time"
            else -> "Watch weather with pleasure"
        }
        descriptionLabel.text = Localizer.translate(s)
    }

    /**
     * Runs when the moment becomes live in step 3. It clears the highlight, removes the finger,
     * shows the closing message and fades the label.
     */
    private fun showFinalStep() {
        val glScreenView = win.glView

        val screen = glScreenView.screen

        val skin = screen.liveButtonController.getButton().defaultSkin as HighlightWidget
        skin.stopHighlight()

        fingerImage.requireParent().removeChild(fingerImage)

        isFinished = true
        step = 4

        screen.showMessage(Localizer.translate("Watch weather with pleasure"))

        descriptionLabel.animateAlpha(0f)
        descriptionLabel.setAnimationDuration(1000)
        updateLayout()
        timer.stop()
        // Restarts the timer with a 3000 delay, so the next tick runs checkProgress in step 4 and
        // stops the tutorial.
        timer.delay = 3000
        timer.start()
    }

    /**
     * Enters step 3. It removes the start-time tilt from the finger, restores the finger's base
     * scale, and highlights the LIVE button.
     */
    private fun startSwipeStep() {
        val glScreenView = win.glView

        val screen = glScreenView.screen

        val stage = glScreenView.stage2
        val scale = stage.touchSystem.scale
        step = 3
        resetDeadline()
        fingerImage.rotation = 0f
        fingerImage.scaleX = this.scale * scale
        fingerImage.scaleY = this.scale * scale

        val skin = screen.liveButtonController.getButton().defaultSkin as HighlightWidget
        skin.startHighlight()

        updateDescription()
        updateLayout()
    }

    /**
     * Detaches both swipe listeners so later pans cannot change the step, then removes the arrow.
     */
    private fun removeArrow() {
        val controller = win.glView.landscapeNest.stageState
        controller.scrollLockStartEvent.remove(hideFingerListener)
        controller.panEndEvent.remove(tickListener)
        arrowMc.parent?.removeChild(arrowMc)
    }

    private fun resetSkin() {
        val screen = win.glView.screen
        val skin = screen.liveButtonController.getButton().defaultSkin as HighlightWidget
        skin.stopHighlight()
    }

    /**
     * Teardown that can run more than once. Before start() it only resets step. Afterwards it
     * removes the listeners and views that belong to the step it left, then signals
     * eventDispatcher.
     */
    private fun stop() {
        val oldStep = step
        step = 0
        if (!started) return
        timer.stop()
        timer.onTick.remove(timerListener)
        val glScreenView = win.glView
        val screen = glScreenView.screen
        screen.sizeSignal.remove(layoutListener)
        // The swipe listeners and the arrow exist only in steps 1–2; in step 3 removeArrow has
        // already run. The button highlight exists only in step 3.
        if (oldStep == 1 || oldStep == 2) {
            removeArrow()
        }
        if (oldStep == 3) {
            resetSkin()
        }
        fingerImage.parent?.removeChild(fingerImage)
        descriptionLabel.parent?.removeChild(descriptionLabel)
        closeButton.onClick.remove(closeListener)
        closeButton.parent?.removeChild(closeButton)
        win.momentController.moment.onChange.remove(weatherListener)
        Localizer.onChange.remove(readyCallback)
        eventDispatcher.dispatch(null)
    }

    /**
     * Dispatched with null at the end of each stop() that runs after start().
     */
    val eventDispatcher = BooleanSignal()

    fun stopTutorial() {
        stop()
    }

    companion object {
    }

    /**
     * Builds the overlay and enters step 1. It must run once, before any layout or timer callback,
     * because the lateinit views are first assigned here.
     */
    fun start() {
        // A second call is logged but not blocked; it returns early only if a step is still
        // active.
        if (started) Log.error(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        started = true
        if (step != 0) {
            severe("TutorialTimeSwipeController is running")
            return
        }

        val glView = win.glView

        val screen = glView.screen

        val touchManager = glView.stage2.touchSystem
        val scale = touchManager.scale
        this.scale = touchManager.theme.uiScale

        val imageSource = checkNotNull(win.stage)

        //finger image
        fingerImage = imageSource.getRequiredImage("finger")
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        fingerImage.rotation = 0.5235987755982988f // PI/6
        fingerImage.scaleX = this.scale * scale
        fingerImage.scaleY = this.scale * scale
        screen.addChild(fingerImage)

        //arrow
        val arrowMc = imageSource.getRequiredImage("swipe_arrow")
        this.arrowMc = arrowMc

        // The pivot is at the center, so the negative scaleX used for right-to-left locales flips
        // the arrow in place.
        arrowMc.pivotX = arrowMc.width / 2f
        var arrowScaleX = this.scale * scale
        arrowMc.scaleX = arrowScaleX
        if (Localizer.isRtl) {
            arrowMc.scaleX = -arrowScaleX
        }
        arrowMc.scaleY = arrowScaleX
        screen.addChild(arrowMc)

        //description
        val descriptionLabel = RsButton()
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = touchManager.requireScreen().mediumFontStyle
        descriptionLabel.iconColor = touchManager.getIntProperty("color")
        this.descriptionLabel = descriptionLabel
        screen.addChild(descriptionLabel)

        //close button
        val closeButton = RsButton()
        closeButton.name = "close-button"
        closeButton.init()
        closeButton.contentWidth = 50 * scale
        closeButton.contentHeight = 50 * scale
        this.closeButton = closeButton
        screen.addChild(closeButton)
        closeButton.onClick.add(closeListener)

        // Re-layouts on every screen size change until stop() removes the listener.
        screen.sizeSignal.add(layoutListener)

        //start step
        step = 1
        resetDeadline()
        swipeCount = 0

        updateDescription()

        descriptionLabel.alpha = 0f
        descriptionLabel.animateAlpha(1f)
        val controller = glView.landscapeNest.stageState
        controller.scrollLockStartEvent.add(hideFingerListener)
        controller.panEndEvent.add(tickListener)
        win.momentController.moment.onChange.add(weatherListener)

        Localizer.onChange.add(readyCallback)

        updateLayout()

        startTime = Clock.now()
        // The timer delivers ticks to checkProgress. In compact mode it is never started, and only
        // the single checkProgress call below runs.
        val timer = Timer(16)
        this.timer = timer
        timer.onTick.add(timerListener)
        checkProgress()
        if (!isCompact) timer.start()
    }

}
