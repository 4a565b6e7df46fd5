/*
 * Shows a spinning soccer-ball badge with an optional countdown label, and the first time it is
 * shown it schedules a one-time pointed tooltip inviting a tap. A Timer(16), running only while
 * the widget is on stage, drives both the ball's rotation and the hideTime check that creates the
 * tooltip. Seasonal options decide visibility: start() subscribes to their change event, and
 * updateVisibility() sets the ball's alpha and the label's text. Tapping opens a FootballScreen
 * when no game is set and records the hint as seen, so later stage additions skip scheduling it.
 */
package app.badge

import app.thread.Clock
import device.Device
import app.football.FootballScreen
import geometry.Point2
import geometry.Rect2
import i18n.Localizer
import moment.MomentModel
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.Tooltip
import app.screen.BaseScreen
import skin.LineStyle
import app.skin.TapListener
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import time.Timer
import weather2.WeatherStage
import debug.DebugFlags
import yo.lib.mp.model.options.GameOptions
import kotlin.math.round

/**
 * A badge whose activity follows the view's seasonal options: isActive() returns isSeasonActive.
 */
class FootballHintWidget(private val view: BaseScreen) : Badge() {
    private val ticker = TapListener()
    private val tapListener = TapListener.TapHandler { onBallTapped() }
    private val landscapeContext: MomentModel
    private val ball: SubTextureImage
    private var hint: Tooltip? = null
    // a quarter of a degree per tick, in radians
    private val rotationSpeed = 0.004363323f
    private val ballSize: Float
    /**
     * Clock time after which the hint tooltip is created; -1 means none is scheduled. doStageAdded
     * sets it to now + 1000 when the hint is unseen, and a tap clears it.
     */
    private var hideTime = -1L
    private val timer = Timer(16)
    private val countLabel: LabelText

    /**
     * Runs when the screen's visibility changes. If the widget's parent is hidden, the open
     * tooltip is disposed and dropped; otherwise it is moved to follow the ball. With no tooltip
     * it does nothing.
     */
    private val visibilityListener = EventListener<Any?> {
        val hint = hint
        if (hint == null) return@EventListener
        val parent = parent as DisplayObjectContainer
        if (!parent.isVisible) {
            this.hint?.let {
                it.dispose()
                this.hint = null
            }
            return@EventListener
        }
        positionHintOnScreen()
    }

    init {
        val atlas = WeatherStage.instance.requireTexturePool()
        landscapeContext = view.clientController.mainMomentModel
        val cm = view.stage2.touchSystem
        val scale = cm.scale
        ball = SubTextureImage(atlas.getTextureRegion("soccer-ball"))
        ball.name = "ball"
        // Pivot at the image centre in unscaled units, so ball.x and ball.y name its centre and
        // rotation spins it in place, even after the 0.6 scaling below.
        ball.pivotX = ball.width / 2 / ball.scale
        ball.pivotY = ball.height / 2 / ball.scale
        isInteractive = true
        ticker.attach(this, tapListener)
        contentWidth = 50 * scale
        contentHeight = contentWidth
        addChild(ball)
        val tooltip = cm.requireScreen()
        val placementRef = tooltip.defaultFontStyle
        countLabel = TextFieldFactory.create(placementRef)
        countLabel.text = "?"
        countLabel.color = 0
        val border = LineStyle(0x888888, 0.8f)
        border.thickness = 2f
        border.radius = 2f
        countLabel.border = border
        addChild(countLabel)
        addChild(countLabel)
        placementRef.release()
        ball.scaleX = 0.6f
        ball.scaleY = 0.6f
        // Captured after the 0.6 scaling, so layout uses the ball's displayed width rather than
        // the texture's.
        ballSize = ball.width
    }

    private val spinListener = EventListener { e: Timer ->
        spin(e)
    }

    /**
     * Fires once when the tooltip is disposed. It clears the field and, when the tooltip ended in
     * displayState 2, posts markSeen to the main thread; checkNotNull throws if the field is
     * already null when it runs.
     */
    private val tutorialListener = EventListener<Any?> {
        val hint = hint
        checkNotNull(hint)
        if (hint.displayState == 2) {
            Clock.mainThread.post { markSeen() }
        }
        this.hint = null
    }

    /**
     * Ignored on mobile and at windowLevel 2. Otherwise it cancels any pending hint, refreshes an
     * open one, starts a FootballScreen only when no game is set, and marks the hint seen on the
     * main thread.
     */
    private fun onBallTapped() {
        if (Device.isMobile() || this.view.windowLevel == 2) return
        if (hideTime != -1L) {
            hideTime = -1L
        }
        if (hint != null) {
            hint?.refreshTooltip()
        }
        val gameSession = view.window.gameController
        if (gameSession.game() == null) {
            var game = FootballScreen(view)
            gameSession.setGame(game)
        }
        Clock.mainThread.post { markSeen() }
    }

    private fun markSeen() {
        GameOptions.Football.isSeen = true
    }


    private fun getGameContext() = this.view.screen.landscapeContext

    private fun getGameOptions() = this.getGameContext().getSeasonalEvents()

    private fun isHintVisible(): Boolean {
        return getGameOptions().isSeasonActive
    }

    /**
     * Each tick adds rotationSpeed to the ball's rotation. Once the clock passes hideTime, the
     * schedule is cleared and the hint is created only if the widget is visible then; a hidden
     * widget loses that hint until the next stage addition.
     */
    private fun spin(e: Timer) {
        ball.rotation = ball.rotation + rotationSpeed
        if (hideTime != -1L) {
            if (time.Clock.now() > hideTime) {
                hideTime = -1L
                if (isVisible) {
                    createHint()
                }
            }
        }
    }

    /**
     * Needs a current hint; checkNotNull throws otherwise.
     */
    private fun positionHintOnScreen() {
        val container = this.view.screen
        // the ball's corner in this widget, converted to the container's coordinates
        val p = Point2(ball.x - ball.width / 2f, ball.y - ball.height / 2f)
        val global = localToGlobal(p, p)
        val local = container.globalToLocal(global, global)
        // The rectangle spans the ball's displayed size from that corner. For example, a 30-unit
        // ball centred at (23, 15) gives a rect at (8, 0), 30 by 30, before conversion.
        val r = Rect2(local.values[0], local.values[1], ball.width, ball.height)
        val hint = checkNotNull(hint)
        hint.positionRelativeTo(r)
    }

    override fun isActive(): Boolean {
        return isHintVisible()
    }

    /**
     * Called when the seasonal options change. It refreshes the ball and label, then dispatches a
     * BadgeEvent on onChange.
     */
    private fun onMonitorChange(value: Any?) {
        updateVisibility()
        onChange.dispatch(BadgeEvent(this))
    }

    override fun start() {
        val monitor = getGameOptions().changeEvent
        monitor.add(::onMonitorChange)
        updateVisibility()
    }

    /**
     * Any previous tooltip is disposed first. The new one is added to the screen rather than to
     * this widget, which is why positionHintOnScreen converts the ball's position into that
     * container's coordinates.
     */
    private fun createHint() {
        hint?.dispose()
        val hint = Tooltip("pointed")
        this.hint = hint
        hint.setAlign(3)
        hint.setMargin(0)
        hint.setText(Localizer.translate("Tap the ball to play"))
        hint.setTimeout(5000L)
        hint.init()
        val container = this.view.screen
        val levelContext = this.view.stage2.touchSystem
        val screen = levelContext.requireScreen()
        hint.fontStyle = screen.defaultFontStyle
        container.addChild(hint)
        positionHintOnScreen()
        hint.showAnimated()
        hint.disposeSignal.addOnce(tutorialListener)
    }

    /**
     * The ball shows during New Year or Christmas, at alpha 1, or 0.6 whenever Christmas is
     * active, even if New Year is too. The label shows only for New Year, with untilStart as its
     * text. The widget is then invalidated, because the label width feeds the layout size.
     */
    private fun updateVisibility() {
        val options = getGameOptions()
        val value = options.isNewYearActive || options.isChristmasActive
        ball.isVisible = value
        if (value) {
            ball.alpha = 1f
            if (options.isChristmasActive) {
                ball.alpha = 0.6f
            }
        }
        countLabel.isVisible = options.isNewYearActive
        if (options.isNewYearActive) {
            countLabel.text = "" + options.untilStart
        }
        invalidate()
    }

    /**
     * The ball's pivot is its centre, so its x and y are offset by half of ballSize. Example at
     * scale 1 with ballSize 30: the ball sits at (23, 15), the label at x = 23 + 15 + 4 = 42, and
     * the size is 38 + label width by 34.
     */
    override fun updateLayout() {
        val stage = this.view.stage2
        val scale = stage.touchSystem.scale
        val padding = 4f * scale
        ball.x = round(8f * scale + ballSize / 2f)
        ball.y = round(ballSize / 2f)
        countLabel.x = round(ball.x + ballSize / 2f + padding)
        countLabel.y = round(ball.y - countLabel.height / 2f)
        setSize(ballSize + padding * 2 + countLabel.width, ballSize + padding)
    }

    /**
     * Starts the spin timer and schedules the hint 1000 clock units ahead, unless it was already
     * seen or screenshot mode is on.
     */
    override fun doStageAdded() {
        timer.onTick.add(spinListener)
        timer.start()
        updateVisibility()
        if (!GameOptions.Football.isSeen && !DebugFlags.isScreenshotMode) {
            hideTime = time.Clock.now() + 1000
        }
        view.screen.onVisibleChange.add(visibilityListener)
    }

    /**
     * Undoes the timer and visibility subscriptions made in doStageAdded; hideTime is left as is.
     */
    override fun doStageRemoved() {
        view.screen.onVisibleChange.remove(visibilityListener)
        timer.onTick.remove(spinListener)
        timer.stop()
    }

    /**
     * Removes the tap handler, disposes an open hint and unsubscribes from the option changes
     * added in start().
     */
    override fun doDispose() {
        ticker.detach()
        val hint = hint
        if (hint != null) {
            hint.dispose()
            this.hint = null
        }
        val gameOptions = getGameOptions()
        gameOptions.changeEvent.remove(::onMonitorChange)
        super.doDispose()
    }
}
