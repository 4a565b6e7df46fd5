/*
 * Runs an animated overlay above the landscape nest: a panel of landscape actions, a Weather
 * button and, on devices that are neither TV nor phone, a comments button. Construction builds the
 * buttons disabled and reads the stored category. onStart enables the buttons, attaches the panel
 * and subscribes to action selection, landscape switches and option changes; onStop undoes each of
 * these and writes the category back to the landscape info. Option changes and landscape switches
 * lead to updateVisibility, whose invalidation makes onContentInvalidated lay out the panel and
 * place the buttons below it. Selecting an action opens a paid-feature offer that can unlock it.
 */
package app.football

import analytics.Analytics
import device.Device
import app.screen.BaseScreen
import app.hud.DeviceType
import app.hud.DeviceTypeProvider
import app.hud.RsButton
import app.landscape2.Landscape
import app.landscape2.LandscapeNestTouchController
import app.landscape2.LandscapeView2
import app.landscape.ui.LandscapeActionsPanel as LandscapeActionsPanelView
import i18n.Localizer
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.DobSlider
import animation2.ViewAnimationRunner
import app.thread.Clock
import kotlin.math.roundToInt
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapeAction

class LandscapeActionsPanel(view: BaseScreen) : ViewAnimationRunner(view) {
    private val actionsContainer = LandscapeActionsPanelView(view.landscapeNest, object :
        DeviceTypeProvider {
        override fun getDeviceType(): DeviceType = view.screenLayout
    })

    /**
     * Tapping Weather ends the panel run; the isRunning check keeps stop from being called on a
     * panel that is not running.
     */
    private val liveButtonListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            if (isRunning) {
                stop()
            }
        }
    }

    /**
     * Opening comments is posted to the clock thread rather than run inside the click handler.
     */
    private val commentsButtonListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.threadController.post { view.settings.openComments(true) }
        }
    }

    private val liveButton: RsButton
    /**
     * Null on TV and phone devices, where no comments button is built.
     */
    private val commentsButton: RsButton?

    init {
        // Any size change of the actions panel reruns this panel's layout through
        // onActionsPanelResize.
        this.actionsContainer.sizeSignal.add(this::onActionsPanelResize)
        this.liveButton = RsButton()
        liveButton.name = "yo-live-button"
        liveButton.init()
        // Both buttons stay disabled until onStart enables them.
        this.liveButton.isEnabled = false
        this.liveButton.validate()
        this.liveButton.getOrCreateLabel().text = Localizer.translate("Weather")
        this.liveButton.onClick.add(this.liveButtonListener)
        this.addChild(liveButton)
        this.liveButton.invalidateLayout()
        val device = Device
        if (!device.isTv() && !device.isPhone()) {
            val commentsButton = RsButton()
            commentsButton.setTypeName("round-button")
            val icon = view.stage2.uiAtlas.getImage("outline_comment_white_24")
            commentsButton.pendingTextSkin = icon
            // A missing atlas image fails construction instead of leaving a round button without
            // its icon.
            if (commentsButton.pendingTextSkin == null) {
                throw IllegalStateException("icon is not able to load")
            }
            commentsButton.name = "comments"
            commentsButton.isEnabled = false
            commentsButton.validate()
            commentsButton.onClick.add(this.commentsButtonListener)
            this.addChild(commentsButton)
            commentsButton.invalidateLayout()
            this.commentsButton = commentsButton
        } else {
            this.commentsButton = null
        }

        // The panel and the live button are added as slider tasks of the runner; the live button
        // uses slide side 1.
        this.tasks.add(DobSlider(this.actionsContainer))
        this.tasks.add(DobSlider(this.liveButton).apply { setSlideSide(1) })
        // Construction requires the current landscape manifest to declare actions; the category is
        // the one onStop saved in the landscape info, else the manifest's default.
        val landscapeActions = this.findLandscapeActions() ?: throw IllegalStateException("Required value was null.")
        this.actionsContainer.categoryId = this.landscape.requireInfo().getString("categoryId", landscapeActions.defaultCategoryId)
    }

    private val refreshListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            scheduleRefresh()
        }
    }

    val landscape: Landscape
        get() = this.gameView.landscape

    fun findLandscapeActions(): LandscapeActions? {
        return this.landscape.info?.manifest?.actions
    }

    var categoryId: String
        get() = this.actionsContainer.categoryId
        set(value) {
            this.actionsContainer.categoryId = value
        }

    val gameView: LandscapeView2
        get() = myView.landscapeNest

    val landscapeSettings: LandscapeNestTouchController
        get() = this.gameView.stageState

    /**
     * Undoes onStart: unsubscribes, saves the category for the next construction, and turns off
     * the context, nest and touch input before detaching the panel.
     */
    override fun onStop() {
        this.actionsContainer.actionsContainer.actionSelectedEvent.remove(this::onOpenPaidFeatureDialog)
        this.gameView.onChange.remove(this::onLandscapeSwitch)
        Clock.threadController.post {
            YoModel.options.onChange.remove(this.refreshListener)
        }
        this.landscape.requireInfo().setAttribute("categoryId", kotlinx.serialization.json.JsonPrimitive(this.categoryId))
        this.gameView.context.setContextActive(false)
        this.landscapeSettings.setNestEnabled(false)
        this.landscapeSettings.setTouchEnabled(false)
        this.actionsContainer.removeFromParent()
        // A disposed landscape view is left alone; a live one must already have a width and gets
        // the transform for the current orientation, 1 when the screen is taller than wide (for
        // example 1080 by 1920) and 2 otherwise.
        val landscapeView = myView.landscapeNest.landscape.landscapeView
        if (landscapeView.disposed) {
            return
        }
        if (landscapeView.landscapeWidth == -1) {
            throw IllegalStateException("LandscapeView is not initialised")
        }
        landscapeView.setTransform(
            landscapeView.landscape.requireInfo().getOrientationInfo(if (Device.screenWidth() < Device.screenHeight()) 1 else 2).transform
        )
    }

    override fun onStart() {
        Analytics.logEvent("game_village_landscape", hashMapOf("action" to "start"))
        // The buttons, disabled while the panel is built, take taps once it starts.
        liveButton.isEnabled = true
        commentsButton?.isEnabled = true
        this.gameView.context.setContextActive(true)
        this.landscapeSettings.setNestEnabled(true)
        this.addChild(this.actionsContainer)
        // Actions accept input only while the landscape has actions.
        this.actionsContainer.isEnabled = this.actionsContainer.landscapeActions != null
        this.actionsContainer.actionsContainer.actionSelectedEvent.add(this::onOpenPaidFeatureDialog)
        this.gameView.onChange.add(this::onLandscapeSwitch)
        // The first refresh and the options subscription are posted together to the clock thread,
        // the same thread onStop uses to remove the listener.
        Clock.threadController.post {
            scheduleRefresh()
            YoModel.options.onChange.add(this.refreshListener)
        }
    }

    override fun doDispose() {
        super.doDispose()
        this.actionsContainer.sizeSignal.remove(this::onActionsPanelResize)
        this.liveButton.onClick.remove(this.liveButtonListener)
    }

    /**
     * Visibility is recomputed later on the panel's own thread, so each option change queues one
     * check.
     */
    private fun scheduleRefresh() {
        val q = this
        this.threadController.post { q.updateVisibility() }
    }

    /**
     * Only an actual change of visibility invalidates, so checks that find nothing changed cause
     * no relayout.
     */
    private fun updateVisibility() {
        val shouldShow = this.shouldShowActions()
        if (this.actionsContainer.isVisible != shouldShow) {
            this.actionsContainer.isVisible = shouldShow
            this.invalidate()
        }
    }

    /**
     * Lays out top to bottom: the actions panel at the origin when shown, then both buttons on one
     * row below it.
     */
    override fun onContentInvalidated() {
        val actionsHeight = 0f
        val x = (this.pixelScale * 0f).roundToInt().toFloat()
        val rightPadding = this.screen.hudPadding.toFloat()
        val baseHudPadding = this.screen.baseHudPadding.toFloat()
        val stage = this.requireStage()
        val shouldShowActions = this.shouldShowActions()
        this.actionsContainer.setSafeInsets(myView.window.topInset)
        this.actionsContainer.validate()
        log("landActionsContainer.paddingTop=" + this.actionsContainer.getPaddingTop())
        var y = actionsHeight
        if (shouldShowActions) {
            this.actionsContainer.isEnabled = (true)
            actionsContainer.x = (0f)
            actionsContainer.y = (0f)
            // Columns depend on the screen: 3 on TV, 4 when the stage reports isVisible3,
            // otherwise 1 on phones and 2 elsewhere.
            var maxColumns: Int
            if (myView.screenLayout == DeviceType.TV) {
                maxColumns = 3
            } else if (stage.isVisible3()) {
                maxColumns = 4
            } else {
                maxColumns = if (myView.screenLayout == DeviceType.PHONE) {
                    1
                } else {
                    2
                }
            }

            actionsContainer.setMaxColumns(maxColumns)
            actionsContainer.width = width
            actionsContainer.validate()
            // the panel height is truncated to whole pixels
            y = actionsHeight + actionsContainer.height.toInt()
        }

        // The buttons sit 8 scaled pixels below the panel: with pixelScale 2 and a panel height of
        // 120.7, y becomes 120 and then 16 + 120 = 136; with the panel hidden it is 16.
        y = ((8f * this.pixelScale) + y).roundToInt().toFloat()
        this.liveButton.x = x
        this.liveButton.y = y.toFloat()
        this.liveButton.invalidateLayout()
        val commentsButton = this.commentsButton
        if (commentsButton != null) {
            commentsButton.invalidateLayout()
            // On phones the comments button is right-aligned inside the padding, e.g. width 400,
            // padding 16 and button width 48 give x = 336; elsewhere it follows the live button
            // with the padding as a gap.
            val commentsX =
                if (myView.screenLayout == DeviceType.PHONE) this.width
                    .toFloat() - rightPadding - commentsButton.width
                else this.liveButton.x + this.liveButton.width + rightPadding
            commentsButton.x = commentsX
            commentsButton.y = y.toFloat()
        }
    }

    /**
     * Validating right after invalidating applies the new layout at once instead of waiting for a
     * later pass.
     */
    private fun onActionsPanelResize(e: Event) {
        this.invalidate()
        this.validate()
    }

    /**
     * A landscape with actions keeps the panel and only rechecks visibility; one without actions
     * stops a running panel.
     */
    private fun onLandscapeSwitch(e: Event?) {
        val landscapeInfo = this.landscape.info
        var actions: LandscapeActions? = null
        val manifest = if (landscapeInfo != null) landscapeInfo.manifest else null
        if (manifest != null) {
            actions = manifest.actions
        }
        if (actions != null) {
            this.updateVisibility()
        } else {
            if (isRunning) {
                stop()
            }
        }
    }

    /**
     * Actions show only while this panel is visible, the screen's display mode is 0 and the
     * window's screen mode is not 2.
     */
    private fun shouldShowActions(): Boolean {
        val hud = this.screen
        return this.isVisible && hud.displayMode == 0 && myView.window.screenMode != 2
    }

    /**
     * The offer is opened on the clock thread, not inside the selection event.
     */
    private fun onOpenPaidFeatureDialog(action: LandscapeAction) {
        Clock.threadController.post { openPaidFeatureDialog(action) }
    }

    private fun openPaidFeatureDialog(action: LandscapeAction) {
        val message = Localizer.translate("The button is a part of Full Version.")
        val offer = myView.settings.createPaidFeatureOffer(message, null, 1)
        // The offer closes only through its own buttons; the action unlocks when the user takes it.
        offer.setCloseable(false)
        offer.open {
            threadController.post {
                this.actionsContainer.markActionUnlocked(action)
            }
        }
    }

    companion object
}
