/*
 * Badge for the egg hunt: an egg icon, a missing-egg count, an overlaid counter image and tap
 * actions. Its active flag mirrors the model's isEnabled, and each flip dispatches a BadgeEvent.
 * Tick and enabled-change listeners live from init to doDispose; the onChange and onEggFound
 * listeners live only between doStageAdded and doStageRemoved. Each change in the missing count
 * restarts a one-shot timer with a 30000 delay, and the timer's tick turns counter animation on.
 * Reaching zero posts a trial reset, the all-found dialog and an analytics event.
 */
package app.badge

import i18n.Localizer
import analytics.Analytics
import platform.Platform
import device.Device
import time.Timer
import app.header.TooltipGuide
import app.screen.BaseScreen
import app.skin.TapListener
import app.skin.TextShadow
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather2.WeatherStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import rs.core.event.EventListener
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.DialogButton
import app.thread.Clock

class EggHuntBadge(private val view: BaseScreen) : Badge() {
    /**
     * Holds eggHuntModel.isEnabled as read by the last updateState; isActive returns it.
     */
    private var active: Boolean = false

    /**
     * Last count read from the model; 0 hides the label and switches a tap to the play-again
     * dialog.
     */
    private var missingCount: Int = 0
    private val eggIcon: SubTextureImage
    private val label: LabelText

    private val timer: Timer

    /**
     * Lazy, but first read in init when its image is added, so it exists from construction on.
     */
    val counter: EggCounter by lazy { this.createCounter() }

    private val handlers: TapListener
    private val tapHandler: TapListener.TapHandler
    private val stageListener: EventListener<Any?>
    private val enabledListener: EventListener<Any?>
    private val timerListener: EventListener<Timer>
    private val changeListener: EventListener<Any?>
    private val eggFoundListener: EventListener<Any?>

    private val eggHuntModel: EggHuntModel
        get() = this.view.screen.landscapeContext.eggHuntModel

    init {
        this.handlers = TapListener()

        this.tapHandler = TapListener.TapHandler { e ->
            if (this.missingCount == 0) {
                Clock.mainThread.post { this.showPlayAgain() }
                return@TapHandler
            }

            // checkNotNull throws IllegalStateException when the current landscape has no info.
            val landscapeId: String = checkNotNull(this.view.screen.getLandscape().info).id
            val nextEggInfo = this.eggHuntModel.findNextMissingEgg(landscapeId)
            if (nextEggInfo != null && nextEggInfo.landscapeId != landscapeId) {
                this.openHintPopup()
            } else {
                this.showHintMessage()
            }
        }

        this.stageListener = EventListener { this.onRefreshRequest() }

        this.enabledListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?): Unit = this@EggHuntBadge.refreshBadge()
        }

        this.timerListener = object : EventListener<Timer> {
            override fun onEvent(e: Timer) {
                // The timer is only started by restartTimer, so this fires once per restart, after
                // the 30000 delay passes without another count change.
                this@EggHuntBadge.counter.animating = true
            }
        }

        val stage = this.view.stage2
        val rsTextures = WeatherStage.instance.requireTexturePool()
        val mdpiScale = stage.touchSystem.scale
        // Touch target is 48 density units square, e.g. 96 at density 2.
        this.minWidth = Device.density * 48.0f
        this.minHeight = this.minWidth

        this.eggIcon = SubTextureImage(rsTextures.getTextureRegion("egg"))
        // Example: 0.2 on a normal screen with touch scale 2 gives 0.4 on both axes.
        val scale0 = if (Device.isLargeScreen()) 0.34f else 0.2f
        val scale = scale0 * mdpiScale
        this.eggIcon.scaleX = scale
        this.eggIcon.scaleY = scale
        this.addChild(this.eggIcon)

        val fl = stage.touchSystem.requireScreen()
        this.label = TextFieldFactory.create(fl.largeFontStyle)
        this.label.text = "?"
        this.label.align = 0
        val labelColor = 0x888888
        this.label.shadow = TextShadow(
            2f,
            2f,
        labelColor, 0.8f)

        this.addChild(this.label)
        this.addChild(this.counter.image)

        // The counter image takes the icon's scale so the two overlay at the same size.
        val counterScale = this.eggIcon.scale
        this.counter.image.scaleX = counterScale
        this.counter.image.scaleY = counterScale
        this.counter.animating = false
        // restartTimer replaces this delay before every start, so only the tick listener matters
        // here.
        this.timer = Timer(16L, 1)
        this.timer.onTick.add(this.timerListener)

        this.isInteractive = true
        this.handlers.attach(this, this.tapHandler)
        this.view.clientController.mainMomentModel.momentDay.tickEvent.add(this.stageListener)
        this.eggHuntModel.onEnabledChange.add(this.enabledListener)
        this.changeListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                val missingCount = this@EggHuntBadge.eggHuntModel.findMissingEggsCount()
                // An unchanged count returns early, so the timer keeps running and no dialog or
                // analytics event repeats.
                if (this@EggHuntBadge.missingCount == missingCount) {
                    return
                }

                this@EggHuntBadge.setMissingCount(missingCount)

                // Stopping first makes each new count restart the full wait; at zero the timer
                // stays stopped.
                this@EggHuntBadge.timer.stop()
                val allFound = missingCount == 0
                if (!allFound) {
                    this@EggHuntBadge.restartEggTimer()
                }

                this@EggHuntBadge.counter.animating = false
                if (!allFound) {
                    // Logged only on a change into 18, e.g. 19 to 18.
                    if (missingCount == 18) {
                        Clock.mainThread.post {
                            Analytics.logEvent("eggHunt", hashMapOf("action" to "firstEggFound"))
                        }
                    }
                } else {
                    // Reaching zero, e.g. 1 to 0, posts the trial reset, the all-found dialog and
                    // the "complete" event together on Clock.mainThread.
                    Clock.mainThread.post {
                        YoModel.licenseManager.resetTrialStart()
                        this@EggHuntBadge.completeHunt()
                        Analytics.logEvent("eggHunt", hashMapOf("action" to "complete"))
                    }
                }

                // Refreshing last lets the label show the new count and lets active flip if the
                // model's enabled state changed.
                this@EggHuntBadge.refreshBadge()
            }
        }

        this.eggFoundListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                // Unlike the tap handler, this does nothing when the next egg is in this landscape
                // or there is none.
                val landscapeId: String = checkNotNull(this@EggHuntBadge.view.screen.getLandscape().info).id
                val nextEggInfo = this@EggHuntBadge.eggHuntModel.findNextMissingEgg(landscapeId)
                if (nextEggInfo != null && nextEggInfo.landscapeId != landscapeId) {
                    this@EggHuntBadge.openHintPopup()
                }
            }
        }
    }

    private fun completeHunt() {
        this.showAllFoundDialog()
    }

    private fun showPlayAgain() {
        this.showPlayAgainDialog()
    }

    private fun setMissingCount(missingCount: Int) {
        this.missingCount = missingCount
    }

    private fun openHintPopup() {
        this.scheduleHintPopup()
    }

    private fun showHintMessage() {
        this.scheduleHintMessage()
    }

    private fun restartEggTimer() {
        this.restartTimer()
    }

    private fun refreshBadge() {
        this.updateState()
    }

    private fun findNextEggLandscapeId(): String? {
        val currentLandscapeId: String = checkNotNull(this.view.screen.getLandscape().info).id
        val nextEggInfo = this.eggHuntModel.findNextMissingEgg(currentLandscapeId)
        return nextEggInfo?.landscapeId
    }

    private fun buildLookForEggsText(landscapeId: String): String? {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        return if (info == null) null else Localizer.format("Look for eggs in {0} landscape", Localizer.translate(checkNotNull(info.manifest.name)))
    }

    private fun createCounter(): EggCounter {
        val easterEggContext = WeatherStage.instance
        return EggCounter(easterEggContext.requireTexturePool())
    }

    private fun onRefreshRequest() {
        this.updateState()
    }

    private fun showIdeaMessage(message: String) {
        val dialog = this.view.settings.createAlert()
        dialog.setTitle(Localizer.translate("Idea"))
        dialog.setMessage(message)
        dialog.show()
    }

    private fun showAllFoundDialog() {
        // trimIndent drops the blank first and last lines and the 12-space indent. For one-line
        // text this leaves the text and one newline, so an appended reward line follows a blank
        // line.
        var rewardString = ("\n            " + Localizer.translate("Good job.") + "\n            \n            ").trimIndent()
        // The seven-day no-ads line is added only for free licenses on platforms with ads.
        if (YoModel.licenseManager.isFree && Platform.hasAds()) {
            rewardString = rewardString + "\n" + Localizer.translate("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7")
        }

        val dialog = this.view.settings.createImageDialog()
        dialog.setTitle(Localizer.translate("You have found all the eggs!"))
        dialog.text = rewardString
        dialog.setImage("egg_hunt_welcome")
        dialog.open()
    }

    private fun showPlayAgainDialog() {
        val dialog = this.view.settings.createAlert()
        dialog.setTitle(Localizer.translate("Easter egg hunt"))
        dialog.setMessage(Localizer.translate("Play again?"))
        dialog.addButton(DialogButton(Localizer.translate("Yes"), {
            this@EggHuntBadge.restartHunt()
        }))
        dialog.show()
    }

    private fun restartHunt() {
        Analytics.logEvent("eggHunt", hashMapOf("action" to "restart"))
        // The model restart goes through threadController and is skipped if the app is disposing
        // by the time it runs.
        this.threadController.post {
            this@EggHuntBadge.restartModel()
        }
    }

    private fun restartModel() {
        if (this.view.isAppDisposing) {
            return
        }
        this.view.screen.landscapeContext.eggHuntModel.restart()
    }

    private fun scheduleHintPopup() {
        // A null next-egg landscape id throws IllegalStateException here, before anything is
        // posted.
        val landscapeId: String = this@EggHuntBadge.findNextEggLandscapeId() ?: throw IllegalStateException("Required value was null.")
        Clock.mainThread.post { this@EggHuntBadge.buildHintPopup(landscapeId) }
    }

    private fun buildHintPopup(landscapeId: String) {
        // A landscape id missing from LandscapeInfoCollection yields ":(" as the text.
        val message = this@EggHuntBadge.buildLookForEggsText(landscapeId) ?: ":("
        // The text is built in the Clock.mainThread post, and the tooltip is then shown through
        // threadController.
        this@EggHuntBadge.threadController.post { this@EggHuntBadge.showHintPopup(message) }
    }

    private fun showHintPopup(message: String) {
        val screen = this@EggHuntBadge.view.screen
        val tooltip = TooltipGuide(screen.landscapeButton, null)
        tooltip.setLabelText(message)
        tooltip.show()
    }

    private fun scheduleHintMessage() {
        // As in scheduleHintPopup, no next-egg landscape throws before posting.
        val landscapeId: String = this@EggHuntBadge.findNextEggLandscapeId() ?: throw IllegalStateException("Required value was null.")
        Clock.mainThread.post { this@EggHuntBadge.buildHintMessage(landscapeId) }
    }

    private fun buildHintMessage(landscapeId: String) {
        val message = this@EggHuntBadge.buildLookForEggsText(landscapeId) ?: ":("
        this@EggHuntBadge.showIdeaMessage(message)
    }

    private fun restartTimer() {
        val resetTimeout = 30000L
        this.timer.stop()
        // Each call restarts the one-shot timer with a 30000 delay, replacing the 16 given at
        // construction.
        this.timer.delay = resetTimeout
        this.timer.start()
    }

    private fun updateState() {
        val active = this.view.screen.landscapeContext.eggHuntModel.isEnabled
        // A BadgeEvent goes out only when the enabled state flips, so BadgePanel adds or removes
        // the badge once per flip.
        if (this.active != active) {
            this.active = active
            val event = BadgeEvent(this)
            this.onChange.dispatch(event)
        }
        // At zero the label is hidden and keeps its previous text.
        val labelVisible = this.missingCount != 0
        this.label.isVisible = labelVisible
        if (labelVisible) {
            this.label.text = "" + this.missingCount
        }
        this.invalidate()
    }

    override fun updateLayout() {
        val mdpiScale = this.requireStage().touchSystem.scale
        this.eggIcon.x = 0f
        // Example with scale 1, icon 40 tall and label 20 tall: the icon sits at y -2.5 and the
        // label at -2.5 + 20 - 10 = 7.5. The counter image is centred on the icon the same way.
        this.eggIcon.y = -2.5f * mdpiScale
        val spacing = 0 * mdpiScale
        this.label.x = this.eggIcon.width + spacing
        this.label.y = this.eggIcon.y + this.eggIcon.height / 2 - this.label.height / 2
        val counterDob = this.counter.image
        counterDob.x = this.eggIcon.x
        counterDob.y = this.eggIcon.y + this.eggIcon.height / 2 - counterDob.height / 2
        // Width includes the label even while it is hidden; height is the icon's alone.
        this.setSize(this.eggIcon.width + spacing + this.label.width, this.eggIcon.height)

        super.updateLayout()
    }

    override fun doDispose() {
        this.view.clientController.mainMomentModel.momentDay.tickEvent.remove(this.stageListener)
        this.eggHuntModel.onEnabledChange.remove(this.enabledListener)
        this.handlers.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        val model = this.eggHuntModel
        model.onChange.add(this.changeListener)
        model.onEggFound.add(this.eggFoundListener)
        // The count is read before updateState so the label matches the model on arrival; the
        // timer starts only while eggs remain.
        this.missingCount = model.findMissingEggsCount()
        if (this.missingCount != 0) {
            this.restartTimer()
        }
        this.updateState()
    }

    override fun doStageRemoved() {
        this.eggHuntModel.onChange.remove(this.changeListener)
        this.eggHuntModel.onEggFound.remove(this.eggFoundListener)
        // Animation and the timer stop so nothing ticks while the badge is off stage.
        this.counter.animating = false
        this.timer.stop()
    }

    override fun start() {
        this.updateState()
    }

    override fun isActive() = this.active
}
