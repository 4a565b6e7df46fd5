/*
 * Runs a one-screen football keep-up game on top of a host screen. A 16 ms Timer drives
 * updateGame, and pointer events move a shoe sprite that can kick the current Ball. onGoal and
 * onBallLost are the entry points that change score, lives and level. onStart must run first,
 * because it creates the foot, its slider and the timer that later methods use. startGame and
 * gameOver then switch between play and the result state by sliding the foot and the Start and
 * Share buttons in and out, and the high score is read from and written to GameOptions.Football.
 */
package app.football

import i18n.Localizer
import geometry.Point2
import app.hud.RsButton
import app.screen.BaseScreen
import app.skin.LayoutBox
import animation2.ViewAnimationRunner
import analytics.Analytics
import platform.Platform
import device.Device
import time.Timer
import util.DimensionUtils
import random.RandomSource
import strings.StringUtils
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DobSlider
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.DialogButton
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather2.WeatherStage
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import app.thread.Clock
import time.Clock as TimeClock

class FootballScreen(val view: BaseScreen) : ViewAnimationRunner(view) {
    private lateinit var timer: Timer
    private var lastTime = 0L
    private var ball: Ball? = null
    lateinit var foot: Foot
    /**
     * Its speedFactor is copied into the ball's speed in spawnBall and onGoal; gameOver puts it
     * back to level 1.
     */
    var level = BallLevel()
    /**
     * Counts the ball in play, so updateLifeIcons shows lives - 1 spare icons; reaching 0 in
     * onBallLost ends the game.
     */
    private var lives = 3
    private val background: ColorQuad
    private val exitButton: RsButton
    private val shareButton: RsButton
    private val startButton: RsButton
    private lateinit var footRevealController: DobSlider
    /**
     * The share and start buttons only get sliders in init and become children in gameOver, so
     * they first appear after a lost game.
     */
    private val shareButtonController: DobSlider
    private val startButtonController: DobSlider
    private val bottomLeftPanel : LayoutBox

    /**
     * Life icons in the bottom-left panel, each with its own spin rate stored in
     * ImageHolder.scale.
     */
    private val balls: Array<ImageHolder>
    private var score = 0L
    private var highScore: Long = 0
    /**
     * Set once per game when the score first passes a nonzero stored high score, so the High Score
     * banner shows only once.
     */
    private var highScoreReached = false
    private val highScoreText: LabelText
    private val scoreText: LabelText
    private var gameOver = false

    /**
     * The height above the bottom inset and bottom bar; the background, foot limits and bottom
     * layout use it instead of the full height.
     */
    val playHeight: Float
        get() = height - footerHeight

    val footerHeight: Float
        get() = view.window.bottomInset.toFloat() + view.window.bottomBarHeight

    val topInset
        get() = view.window.topInset

    private val exitClickListener: EventListener<RsButton> = object : EventListener<RsButton> {
            override fun onEvent(e: RsButton) = stop()
        }

    private val shareClickListener: EventListener<RsButton> = object : EventListener<RsButton> {
            override fun onEvent(e: RsButton) {
                val thread = Clock.mainThread
                thread.post { shareScore() }
            }
        }

    private val startClickListener: EventListener<RsButton> = object : EventListener<RsButton> {
            override fun onEvent(e: RsButton) = startGame()
        }

    /**
     * Action codes 0, 2 and 1 go to start, move and end; any other code is ignored.
     */
    private val motionListener: EventListener<PointerEvent> = object : EventListener<PointerEvent> {
            override fun onEvent(e: PointerEvent) {
                val event = e
                event.preventDefault = false
                when (event.action) {
                    0 -> onMotionStart(event)
                    2 -> onMotionMove(event)
                    1 -> onMotionEnd(event)
                }
            }
        }

    private val tickListener: EventListener<Timer> = object : EventListener<Timer> {
            override fun onEvent(e: Timer) {
                val time = TimeClock.now()
                var delta = time - lastTime
                lastTime = time
                // A gap over 250 ms counts as a single 16 ms step, so the game does not jump
                // forward after a pause.
                if (delta > 250) {
                        // last frame took too long
                    delta = 16
                }
                if (delta <= 16) {
                    updateGame(delta)
                }
                else {
                    // split a long frame into steps of about 16 ms
                    val frames = (delta / 16L).toInt()
                    // Integer division drops the remainder. Delta 50 gives frames 3 and steps of
                    // 16, so 2 ms are lost. Delta 17 to 31 gives one step of the full delta.
                    delta /= frames


                    for (i in 0 until frames) {
                        updateGame(delta)
                    }
                }
            }
        }

    init {
        isInteractive = true
        background = ColorQuad()
        background.color = 0x222222
        background.alpha = 0.4f
        addChild(background)
        exitButton = RsButton()
        exitButton.defaultStyle = false
        exitButton.name = "game-button"
        exitButton.text = Localizer.translate("Exit")
        exitButton.validate()
        exitButton.onClick.add(exitClickListener)
        addChild(exitButton)
        shareButton = RsButton()
        shareButton.defaultStyle = false
        shareButton.name = "game-button"
        shareButton.text = Localizer.translate("Share")
        shareButton.validate()
        shareButton.onClick.add(shareClickListener)
        shareButtonController = DobSlider(shareButton)
        startButton = RsButton()
        startButton.defaultStyle = false
        startButton.name = "game-button"
        startButton.text = Localizer.translate("Start")
        startButton.onClick.add(startClickListener)
        startButtonController = DobSlider(startButton)

        bottomLeftPanel = LayoutBox()
        bottomLeftPanel.name = "bottomLeft";


        val factory = TextFieldFactory
        val p = timeline.requireScreen().defaultFontStyle
        scoreText = factory.create(p)
        scoreText.isInteractive = false
        scoreText.text = "0"
        scoreText.name = "score"
        scoreText.color = 0x0
        scoreText.multColor = 0xffffff
        bottomLeftPanel.addChild(scoreText)

        // Lays out three icons in a row under the score text. pad serves both as the top margin
        // and as the gap between icons, so each x is the previous x plus the icon width plus pad.
        val pad = 8f * pixelScale
        var imageW = 0f
        var imageH = imageW
        var x = imageW
        val y = pad
        val random = RandomSource;
        val balls = ArrayList<ImageHolder>()
        for (i in 0..2) {
            val holder = ImageHolder()
            val image = SubTextureImage(textureAtlas.getRequiredTextureRegion("soccer-ball"))
            // The pivot is taken before scale is set to 0.4, so it is the centre of the unscaled
            // image.
            image.pivotX = image.width / 2 / image.scale
            image.pivotY = image.height / 2 / image.scale
            image.scale = 0.4f
            imageW = image.width
            imageH = image.height
            balls.add(holder)
            image.x = x + imageW / 2
            image.y = scoreText.height + imageH / 2 + y;
            // Random start angle from 0 to 2π radians.
            val rotation = (random.nextFloat() * Math.PI * 2).toFloat()
            image.rotation = rotation;
            x += imageW + y
            bottomLeftPanel.addChild(image)
            holder.image = image;

            // Spin rate per millisecond, from 0.001 up to 0.0015. updateGame adds t times this
            // value to the rotation, about 0.016 per 16 ms step.
            holder.scale = 0.001f + 0.0005f * random.nextFloat()
        }
        this.balls = balls.toTypedArray()
        // The height fits the score text, the top pad, one icon row and a bottom pad.
        bottomLeftPanel.setSize(150 * pixelScale, scoreText.height + pad + imageH + y)
        updateLifeIcons()
        addChild(bottomLeftPanel)
        highScoreText = factory.create(p)
        highScoreText.isInteractive = false
        highScoreText.text = ""
        highScoreText.name = "score"
        highScoreText.color = 0x0
        highScoreText.multColor = 0xffffff
        highScoreText.scale = 0.6f
        addChild(highScoreText)
    }

    private fun onMotionStart(e: PointerEvent) {
        e.consumed = true
        moveFoot(e)
    }

    private fun onMotionEnd(e: PointerEvent) {
    }

    private fun onMotionMove(e: PointerEvent) {
        moveFoot(e)
    }

    /**
     * Converts the pointer to this screen's space, then places the foot left of and above the
     * touch, by 0.1 and 0.4 times Device.getDpi().
     */
    private fun moveFoot(e: PointerEvent) {
        val p = Point2(e.localX, e.localY)
        this.globalToLocal(p, p)
        if (foot.isActive) {
            var newX = p.values[0] - Device.getDpi() * 0.1f
            // X is clamped to a quarter of the foot width from either edge. Y is clamped between 0
            // and playHeight minus a quarter of the foot height.
            newX = Math.max(newX, foot.image.width * 0.25f)
            newX = Math.min(newX, this.width - foot.image.width * 0.25f)
            var newY = p.values[1] - Device.getDpi() * 0.4f
            newY = Math.max(newY, 0f)
            newY = Math.min(newY, playHeight - foot.image.height * 0.25f)
            foot.moveTo(newX, newY)

            val ball = ball
            if (ball != null) {
                // kick is called on every move while the foot's vertical velocity is below 0.5,
                // negative values included. Nothing happens when no ball is in play or the foot is
                // inactive.
                if (foot.velocity.values[1] < 0.5) {
                    ball.kick()
                }
            }
        }
    }

    /**
     * The reward line is added only for a free license on a platform with in-app purchase support.
     */
    private fun showWinDialog() {
        val stage = view.settings
        val dialog = stage.createAlert()
        dialog.setTitle(Localizer.translate("Football"))
        dialog.setMessage(StringUtils.trimIndent("\n            " + Localizer.translate("You won!") + "\n            \n            "))
        if (YoModel.licenseManager.isFree && Platform.isIapSupported()) {
            dialog.setMessage(dialog.getMessage() + "\n" + Localizer.translate("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7"))
        }
        dialog.addButton(DialogButton(Localizer.translate("OK")))
        dialog.show()
    }

    companion object {

        /**
         * These helpers run later through Clock.mainThread.post, so each one checks isDisposed
         * before touching the view.
         */
        private fun showInterstitial(screen: FootballScreen) {
            if (screen.isDisposed) return
            screen.view.settings.showInterstitial()
        }

        /**
         * Only asks the settings to prepare an interstitial, and also skips while the app is
         * disposing.
         */
        private fun showInterstitialIfAvailable(screen: FootballScreen) {
            if (screen.isDisposed || screen.view.isAppDisposing) return
            screen.view.settings.prepareInterstitial()
        }

        /**
         * Saves the high score, then grants the prize at most once. That needs a score of 100 or
         * more, a free license, in-app purchase support and isPrizeGranted still false. Granting
         * resets the trial start and shows the win dialog. gameOver posts this only when the score
         * beat the old high score.
         */
        private fun awardPrize(screen: FootballScreen) {
            val options = GameOptions.Football
            options.highScore = screen.highScore
            if (screen.score >= 100L) {
                val licenseManager = YoModel.licenseManager
                if (licenseManager.isFree && Platform.isIapSupported()) {
                    if (!options.isPrizeGranted) {
                        options.isPrizeGranted = true
                        licenseManager.resetTrialStart()
                        screen.showWinDialog()
                    }
                }
            }
        }

    }

    /**
     * Uses the high score, not the last score, and returns without sharing when the device
     * disables sharing.
     */
    private fun shareScore() {
        val text = "\u26BD" + " " + Localizer.translate("Football") + ", " + Localizer.translate("High Score") + ": " + highScore + ", #" + Localizer.translate("YoWindow Weather") + " " + StoreUtil.shortDownloadFreeUrl
        if (Device.isShareDisabled()) return
        view.settings.share(Localizer.translate("YoWindow Weather"), text)
    }

    /**
     * Creates a fresh Ball at the top centre, shifted 1% of the width left or right at random.
     * Radius and hit radius are both half the image width, and the speed comes from the current
     * level.
     */
    private fun spawnBall() {
        val stage = WeatherStage.instance
        val atlas = stage.requireTexturePool()
        val image = SubTextureImage(atlas.getRequiredTextureRegion("soccer-ball"))
        image.pivotX = image.width / 2 / image.scale
        image.pivotY = image.height / 2 / image.scale
        val ball = Ball(this, image)
        image.isInteractive = false
        ball.setRadius(image.width / 2)
        ball.setHitRadius(ball.radius)
        val shift = width * 0.01f;
        ball.x = width / 2 + (if (RandomSource.nextFloat() < 0.5f) -shift else shift)
        ball.y = 0f
        addChild(ball.image)
        ball.speed = level.speedFactor
        this.ball = ball
    }

    /**
     * Requires onStart to have run, since foot and footRevealController are set there. Resets
     * score and lives but not the level, which gameOver already set to 1. The first ball comes one
     * second later through nextBallTime.
     */
    private fun startGame() {
        gameOver = false
        score = 0
        highScoreReached = false
        updateScoreText()
        var panel = createPanel()
        panel.label.text = Localizer.translate("Start")
        panel.show()
        lives = 3
        updateLifeIcons()
        highScoreText.isVisible = false
        with(shareButtonController) {
            // Direction 2 slides share and start out and direction 1 slides the foot in; gameOver
            // uses the opposite directions.
            setDirection(2)
            play()
        }
        with(startButtonController) {
            setDirection(2)
            play()
        }
        foot.moveTo(width / 2, playHeight - foot.image.height)
        foot.isActive = true
        with (footRevealController) {
            setDirection(1)
            play()
        }
        nextBallTime = TimeClock.now() + 1000;
    }

    /**
     * -1 means no ball is scheduled; any other value is a clock time after which updateGame spawns
     * the next ball.
     */
    private var nextBallTime = -1L;
    /**
     * Called once per tick step with t in milliseconds. It advances the ball, spawns a scheduled
     * ball once its time has passed, and spins the visible life icons.
     */
    private fun updateGame(t : Long) {
        val ball = this.ball
        ball?.update(t)
        if (nextBallTime != -1L && nextBallTime < TimeClock.now()) {
            // Clearing the schedule before spawnBall makes each schedule spawn exactly one ball.
            nextBallTime = -1;
            spawnBall();
        }

        for (holder in balls) {
            val image = holder.image;
            if (image.isVisible) {
                image.rotation = (image.rotation + t * holder.scale);
            }
        }
    }

    private fun updateLifeIcons() {
        for (i in 0..2) {
            val image = balls[i].image
            // Three lives show icons 0 and 1; one life shows none.
            image.isVisible = i < lives - 1
        }
    }

    private fun updateScoreText() {
        scoreText.text = "$score"
    }

    /**
     * Each call makes a new IndicatorPanel centred on the full screen height, not playHeight.
     */
    private fun createPanel(): IndicatorPanel {
        val screen = this
        val stage = screen.view.stage2
        val controller = stage.touchSystem
        val registry = controller.requireScreen()
        var panel = IndicatorPanel(registry, screen)
        panel.setCenterX(screen.width / 2);
        panel.setCenterY(screen.height / 2);
        return panel;
    }

    private fun gameOver() {
        gameOver = true

        val params = HashMap<String, String>()
        // The level reached is logged before it is reset to 1 for the next game.
        params.put("level", "" + level.level)
        Analytics.logEvent("game_football_lost", params)
        level.applyLevel(1)

        if (score > highScore) {
            highScore = score
            // A new record updates highScore at once and posts awardPrize, which also stores it in
            // GameOptions.
            Clock.mainThread.post { awardPrize(this) }
        }

        val panel = createPanel();
        panel.duration = 2000;
        panel.label.text = Localizer.translate("Game Over");
        panel.show()
        highScoreText.text = Localizer.translate("High Score") + " " + highScore
        // The label stays hidden until some high score exists.
        var visible = highScore != 0L
        highScoreText.isVisible = visible
        if (visible) {
            var padding = 4 * pixelScale
            highScoreText.x = width / 2
            highScoreText.y = height - padding
            highScoreText.pivotX = highScoreText.width / 2
            highScoreText.pivotY = highScoreText.height
        }

        foot.isActive = false
        with (footRevealController) {
            setDirection(2)
            play()
        }
        // The buttons are added on the first game over only and reused after that.
        if (startButton.parent == null) {
            addChild(startButton)
        }
        startButton.validate()
        if (shareButton.parent == null) {
            addChild(shareButton)
        }
        shareButton.validate()
        invalidate()
        validate()
        with(shareButtonController) {
            setDirection(1)
            play()
        }
        with(startButtonController) {
            setDirection(1)
            play()
        }
    }

    /**
     * Adds one point and picks a banner: You won! at exactly 100, otherwise High Score the first
     * time this game passes a nonzero stored record. Every tenth point raises the level and
     * updates the ball's speed, and uses the score as the banner when no other banner was chosen.
     * For example, score 30 moves to the next level with banner 30, while score 100 raises the
     * level and shows You won!.
     */
    fun onGoal() {
        score++
        var text: String? = null
        if (score == 100L) {
            text = Localizer.translate("You won!")
            var params = HashMap<String, String>()
            params.put("action", "prize_score")
            Analytics.logEvent("game_football", params)
        } else if (score > highScore && highScore != 0L && !highScoreReached) {
            text = Localizer.translate("High Score")
            highScoreReached = true;
        }
        updateScoreText()
        if (score % 10 == 0L) {
            if (text == null) {
                text = "$score"
            }
            val levelNumber = level.level + 1;
            level.applyLevel(levelNumber)
            // Requires a ball in play; checkNotNull throws otherwise.
            checkNotNull(ball).speed = level.speedFactor
        }
        if (text != null) {
            var panel = createPanel()
            panel.textScale = 5f
            panel.label.text = text
            panel.show()
            playSound("bus_applause", 1f, Float.NaN)
        }
    }

    /**
     * Pan maps x across the screen width to -1..1, so x = width / 4 gives -0.5, and NaN gives the
     * centre, 0. Nothing plays when the window has no sound manager.
     */
    fun playSound(name: String, gain: Float, x: Float) {
        val screen = view.screen;
        val manager = view.window.soundManager
        if (manager == null) return;

        val fullGain = 1f * gain;
        val pan = if (x.isNaN())
            0f
        else
            x / width * 2 - 1
        manager.play("core/" + name, fullGain, pan, 0);
    }

    /**
     * Detaches every listener and stops the timer so no more ticks or moves reach the game. Posts
     * an interstitial when ads are allowed, and slides any remaining ball out.
     */
    override fun onStop() {
        startButton.onClick.remove(startClickListener)
        shareButton.onClick.remove(shareClickListener)
        exitButton.onClick.remove(exitClickListener)
        if (Device.canShowAds()) {
            Clock.mainThread.post { showInterstitial(this) }
        }
        timer.stop()
        timer.onTick.remove(tickListener)
        onMotion.remove(motionListener)
        val ball = this.ball
        if (ball != null) {
            val slide = DobSlider(ball.image)
            slide.box = this
            with(slide) {
                setDirection(2)
                play()
            }
        }
    }

    /**
     * Sets up a session: a 5-second intro panel, pointer and timer listeners, the foot sprite and
     * its slider, the stored high score, and a first ball spawned at once.
     */
    override fun onStart() {
        var params = HashMap<String, String>()
        params.put("action", "start")
        Analytics.logEvent("game_football", params)
        if (Device.canShowAds()) {
            Clock.mainThread.post { showInterstitialIfAvailable(this) }
        }
        // This local pixelScale comes from the touch system and shadows the pixelScale used in the
        // other methods.
        val pixelScale = view.stage2.touchSystem.scale
        val stage = WeatherStage.instance
        val atlas = stage.requireTexturePool()
        val panel = createPanel()
        panel.textScale = 3f
        panel.duration = 5000
        panel.label.text = Localizer.format("Score {0} points", "100")
        panel.show()
        background.alpha = 0.4f
        onMotion.add(motionListener);
        timer = Timer(16)
        // Resetting lastTime here keeps the first tick's delta small.
        lastTime = TimeClock.now()
        timer.onTick.add(tickListener)
        timer.start()

        val image = SubTextureImage(atlas.getRequiredTextureRegion("soccer-shoe"))
        image.isInteractive = false
        addChild(image)
        foot = Foot(this, image)
        foot.pivotOffset = 15 * pixelScale
        image.pivotX = image.width / 2 / image.scale
        // The pivot sits pivotOffset below the top of the shoe, so moveTo positions that point.
        image.pivotY = foot.pivotOffset
        footRevealController = DobSlider(foot.image)
        highScore = GameOptions.Football.highScore
        updateScoreText()
        spawnBall()
        tasks.add(DobSlider(exitButton))
        tasks.add(DobSlider(bottomLeftPanel))
        tasks.add(DobSlider(highScoreText))
        tasks.add(footRevealController)
        tasks.add(startButtonController)
        tasks.add(shareButtonController)
    }


    /**
     * Removes the current ball, whichever ball is passed in. After game over no life is lost.
     * Otherwise a random man_gasp-01 or man_gasp-02 plays and a new ball is due in one second;
     * losing the last life plays bus_ouch and ends the game.
     */
    fun onBallLost(ball: Ball) {
        val ownBall = this.ball
        if (ownBall != null) {
            ownBall.dispose()
            removeChild(ownBall.image)
            this.ball = null
        }
        if (gameOver) return;
        lives--;
        updateLifeIcons()
        playSound(if (lives > 0) ("man_gasp-0" + (1 + (RandomSource.nextFloat() * 2).toInt())) else "bus_ouch", 1f, Float.NaN)
        if (lives > 0) {
            nextBallTime = TimeClock.now() + 1000
        }
        else {
            gameOver()
        }
    }

    /**
     * Lays out against playHeight so that nothing sits under the bottom bar, with exit and share
     * at rounded pixel positions below the top inset. It uses foot, so onStart must already have
     * run.
     */
    override fun onContentInvalidated() {
        background.setSize(width, playHeight)
        var padding = 8 * pixelScale
        exitButton.x = DimensionUtils.toPixels(padding).toFloat()
        exitButton.y = DimensionUtils.toPixels(topInset + padding).toFloat()

        with(shareButton) {
            validate()
            x = DimensionUtils.toPixels(this@FootballScreen.width - this.width - padding).toFloat()
            y = DimensionUtils.toPixels(topInset + padding).toFloat()
        }
        with(startButton) {
            x = this@FootballScreen.width / 2 - this.width / 2
            y = playHeight - this.height - 40 * pixelScale
        }

        bottomLeftPanel.x = 10 * pixelScale;
        bottomLeftPanel.y = playHeight - bottomLeftPanel.height;

        var padding2 = 4 * pixelScale
        highScoreText.x = width / 2
        highScoreText.y = playHeight - padding2
        highScoreText.pivotX = highScoreText.width / 2
        highScoreText.pivotY = highScoreText.height
        foot.moveTo(width / 2, playHeight - foot.image.height)
    }
}
