/*
 * Builds and runs the landscape screen's HUD. initialize is called once and adds the landscape
 * nest and the HUD panel as children. It then creates the side containers, the test button and the
 * debug panel, and has the subclass build its controllers through createControllers. Layout runs
 * through updateLayout, which turns the current landscape's manifest conflict level into a y value
 * and then fires onAfterLayout; resize, window-mode and landscape-switch listeners only
 * invalidate, so the next layout picks their changes up. The inspector transition fields are
 * shared state: setInspectorVisible fills them, applyHudAlpha reads them while animating, and
 * updateGlassTransition clears them. doBeforeChildrenDispose undoes initialize's subscriptions
 * only if initialize ran.
 */
package app.screen2

import alarm.SnoozeDismissPanel
import animation.Tween
import app.badge.BadgePanel
import id.LandscapeContext
import app.core.AppCore
import device.Device
import analytics.Analytics
import tracking.CrashReporter
import geometry.Point2
import geometry.Rect2
import app.header.ScreenHeader
import app.hud.Control
import app.hud.DeviceType
import app.hud.NanoMonitor
import app.hud.ObservableValue
import app.hud.RsButton
import app.hud.ControlManager
import app.indicators.CompassArrow
import app.indicators.MessageBubble
import app.indicators.ParticleFountain
import app.indicators.RefreshSwitchController
import app.landscape2.Landscape
import app.momentview.InspectorFolder
import app.landscape2.LandscapeSwitchEvent
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import kotlin.math.max
import kotlin.math.min
import app.overlay.Overlay
import app.screen.BaseScreen
import app.screen.UiSchemeController
import app.thread.Clock
import tween.TweenFactory
import app.ui.copyright.CopyrightBar
import app.preload.AppWindow
import kotlin.math.floor
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.ui.LayoutContainer2
import rs.core.task.RsTask
import yo.lib.mp.model.options.UiOptions

/**
 * The displayMode setter, the glass methods, applyHudAlpha and the key handlers read lateinit
 * controllers that this class never assigns. Until createControllers has set them, reading them
 * throws UninitializedPropertyAccessException.
 */
abstract class LandscapeHudView(view: BaseScreen) : HudBase(view) {
    companion object {
    }

    lateinit var refreshSwitchController: RefreshSwitchController
        protected set

    lateinit var nanoMonitor: NanoMonitor

    lateinit var timeBarController: LandscapeInfoController
        protected set

    lateinit var forecastPanelController: LicenseCountdownController
        protected set

    lateinit var timeIndicatorController: HudButtonController
        protected set

    lateinit var liveButtonController: LiveButtonPresenter
        protected set

    lateinit var inspectorFolderController: InspectorFolder
        protected set

    lateinit var infoFlowController: InfoFlowLayout
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceWidget
        protected set

    lateinit var landscapeViewButtonsController: LandscapeViewButtonsController
        protected set

    lateinit var leftContainer: LayoutContainer2
        protected set

    lateinit var bottomContainer: LayoutContainer2
        protected set

    var conflictCount = 0

    protected var overlayButton: RsButton? = null

    protected var fullScreenButton: WarningButton? = null

    lateinit var landscapeButton: LandscapeButton

    lateinit var landscapeActionGameButton: LandscapeActionsButton

    lateinit var reportWeatherButton: ReportWeatherButton
        protected set

    lateinit var radarButton: RadarButton

    lateinit var testButton: RsButton

    protected lateinit var fullScreenAlertButton: WarningButton

    lateinit var alarmPromptController: SnoozeDismissPanel
        protected set

    var topBarContainer = TopBarView()
        protected set

    protected var hudSheet: WeatherForecastButtonPanel? = null

    lateinit var eventBox: BadgePanel

    private var compassArrow: CompassArrow? = null

    protected lateinit var copyrightBar: CopyrightBar

    protected lateinit var timeBarContainer: DisplayObjectContainer

    protected lateinit var uiSchemeController: UiSchemeController

    lateinit var debugPanelController: DebugPanelController
        protected set

    /**
     * Top edge, in this view's coordinates, from which message bubbles and heart fountains are
     * placed; both measure the free space from here down to the landscape's land line.
     */
    var scrollOffset = 0f

    /**
     * Set once by initialize from the UI scale, with a larger factor on layouts other than the
     * phone; padding returns it.
     */
    @JvmField
    var baseHudPadding = 0f

    /**
     * Starts equal to baseHudPadding and is returned by gap. The bottom row, the side column and
     * the actions container (at 1.5×) copy it when they are built, so a later change does not
     * reach them.
     */
    @JvmField
    var hudPadding = 0f

    /**
     * Created by the first setPanelY call and reused for every later move of the HUD panel.
     */
    private var yTween: Tween? = null

    /**
     * Subtracted from alpha in applyHudAlpha, so the folder only starts moving once the HUD alpha
     * passes this offset.
     */
    private var inspectorOffset = 0f

    /**
     * True from the moment setInspectorVisible decides a transition is needed until
     * updateGlassTransition ends it; applyHudAlpha drives the folder only while it is set.
     */
    private var inspectorAnimating = false

    /**
     * Folder progress at the start of a transition: 1 or 0 from whether the full view is active,
     * or the folder's own progress when it is visible.
     */
    private var inspectorProgress = 0f

    /**
     * Guards initialize against a second call and tells doBeforeChildrenDispose whether there is
     * anything to unsubscribe.
     */
    protected var initialized = false
        private set

    /**
     * Y, in HUD pixels, where the landscape's conflict level falls, or -1 when the manifest sets
     * none. refreshLayout writes it, and the test and menu buttons take it as their focus target.
     */
    lateinit var hudReadConflict: ObservableValue
        private set

    /**
     * Count of message bubbles started but not yet finished.
     */
    private var pendingMessages = 0

    /**
     * The landscape that currently carries onLandscapeChange, kept so the listener can be moved on
     * a switch and removed on dispose.
     */
    private var currentLandscape: Landscape? = null

    lateinit var hud: HudPanel
        protected set

    /**
     * An equal value does nothing. A new value refreshes each mode-dependent controller and
     * invalidates the layout. The glass methods leave the actions container alone while the mode
     * is 2.
     */
    var displayMode = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            liveButtonController.forceRefresh()
            timeIndicatorController.refresh()
            inspectorFolderController.invalidate()
            landscapeViewButtonsController.update()
            precipitationChanceController.refresh()
            infoFlowController.refresh()
            invalidate()
        }

    /** Lays the HUD out now for the display mode, before a screenshot is drawn. */
    fun prepareForScreenshot() {
        validate()
    }

    lateinit var topBar: Control

    /**
     * Built by the first setOverlayVisible call; after that it is only shown or hidden.
     */
    private var overlayBackground: SubTextureImage? = null

    lateinit var bottomInsetBar: ColorQuad

    private var overlayVisible = false

    lateinit var header: ScreenHeader
        protected set

    /**
     * Fires when hasPendingMessages changes value, not on every change of the count.
     */
    @JvmField
    val changeDispatcher = EventSignal()

    var topLayer = Control()
        private set

    /**
     * Built on first access, so its gap is 1.5 × hudPadding as it stands then. createMenuButton
     * and the glass methods all reach the container through here.
     */
    val actionsContainer: LayoutContainer2 by lazy { createActionsContainer() }

    /**
     * Read when the posted menu open runs, not when the button is clicked.
     */
    var maxVisibleItems = 2

    /**
     * NaN at first, so the first setPanelY call never matches it, since NaN equals nothing.
     */
    private var panelY = Float.NaN

    /**
     * One listener instance shared by leftContainer, bottomContainer and
     * warningVisibilityListener, so the same object can be removed again on dispose.
     */
    protected val onChildResize = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    protected val onFlagChange: (Boolean) -> Unit = { invalidate() }

    /**
     * When the nest now shows a different landscape, moves onLandscapeChange from the old
     * landscape to the new one, so only one landscape carries it; the layout is refreshed in both
     * cases.
     */
    private val onLandscapeSwitch: (LandscapeSwitchEvent) -> Unit = {
        if (currentLandscape != getLandscape()) {
            currentLandscape?.onChange?.remove(onLandscapeChange)
            currentLandscape = getLandscape()
            getLandscape().onChange.add(onLandscapeChange)
        }
        refreshLayout()
    }

    private val onLandscapeChange: (Any?) -> Unit = { refreshLayout() }

    /**
     * Posts the invalidation to the main thread. The HUD may be disposed by the time the post
     * runs, so that case is checked and skipped.
     */
    protected var requestViewInvalidate: () -> Unit = {
        Clock.mainThread.post {
            if (isDisposed) {
                return@post
            }
            view.renderer().invalidate()
        }
    }
        private set

    /**
     * Shared by every button createMenuButton makes; opening the menu is posted to the main
     * thread.
     */
    protected val onMenuButtonClick = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread.post {
                rootView.window.menuController.open(maxVisibleItems)
            }
        }
    }

    val uiManager: ControlManager
        get() = rootView.stage2.touchSystem

    val appWindow: AppWindow
        get() = rootView.window

    val landscapeContext: LandscapeContext
        get() = rootView.landscapeController.context

    fun getOverlay(): Overlay? {
        return rootView.window.overlayController.currentOverlay
    }

    /**
     * Order matters here. Padding is computed first because the containers read it. The nest is
     * added before the hud, so the HUD is stacked above the landscape. createControllers runs only
     * after the containers, the test button and the listeners exist. A second call throws.
     */
    fun initialize() {
        if (initialized) {
            throw IllegalStateException("Check failed.")
        }
        initialized = true
        val stage = requireStage()
        val stageUiManager = stage.touchSystem
        val dpiScale = stageUiManager.scale
        // Example: UI scale 2.5 gives floor(10) = 10 on a phone, while other layouts get floor(20)
        // = 20.
        baseHudPadding = floor(4 * dpiScale)
        if (rootView.screenLayout != DeviceType.PHONE) {
            baseHudPadding = floor(8 * dpiScale)
        }
        hudPadding = baseHudPadding
        hud = HudPanel(this)
        hud.name = "hud"
        hud.isVisible = getOverlay() == null
        // Listens both to the nest (landscape switches) and to the current landscape (its own
        // changes); currentLandscape records which landscape got the listener.
        rootView.landscapeNest.onChange.add(onLandscapeSwitch)
        getLandscape().onChange.add(onLandscapeChange)
        val schemeController = UiSchemeController(stageUiManager, rootView.landscapeNest)
        schemeController.start()
        uiSchemeController = schemeController
        hudReadConflict = ObservableValue()
        currentLandscape = getLandscape()
        addChild(rootView.landscapeNest)
        refreshSwitchController = RefreshSwitchController(this)
        rootView.landscapeNest.stageState.onDoubleTap.add(::onDoubleTouch)
        addChild(hud)
        copyrightBar = CopyrightBar(this)
        copyrightBar.isVisible = getOverlay() == null
        eventBox = BadgePanel(rootView)
        eventBox.isVisible = getOverlay() == null
        val leftLayout = VerticalLayout()
        leftLayout.gap = baseHudPadding
        leftContainer = LayoutContainer2(leftLayout)
        leftContainer.name = "leftContainer"
        leftContainer.autoSize = true
        leftContainer.sizeSignal.add(onChildResize)
        val bottomLayout = HorizontalLayout()
        bottomLayout.gap = hudPadding
        bottomContainer = LayoutContainer2(bottomLayout)
        bottomContainer.name = "bottomContainer"
        bottomContainer.autoSize = true
        bottomContainer.sizeSignal.add(onChildResize)
        nanoMonitor = NanoMonitor()
        appWindow.modeChangeEvent.add(::onWindowModeChange)
        appWindow.sizeChangeEvent.add(::onSafeInsetsChange)
        stage.resizeEvents.add(::onKey)
        val screenButton = RsButton()
        screenButton.setFocusTarget(hudReadConflict)
        screenButton.setTypeName("round-button")
        // The egg image is drawn at 40% of its size as the test button's skin. A click posts the
        // same egg trigger that key code 68 fires in onKey.
        val eggSprite = stage.requireTexturePool().getRequiredImage("egg")
        eggSprite.scale = 0.4f
        screenButton.pendingTextSkin = eggSprite
        screenButton.onClick.add {
            Clock.mainThread.post {
                appWindow.eggController.trigger()
            }
        }
        testButton = screenButton
        landscapeContext.setActorTapListener { name ->
            onActorTap(name)
        }
        createControllers()
        debugPanelController = DebugPanelController(rootView)
        debugPanelController.start()
        threadController.timer().validate()
    }

    /**
     * Does nothing until the view has a height. Otherwise y = height + containerScale × (level ×
     * levelHeight − verticalOffset). For example, height 1000, scale 0.5, offset 200, level 3 and
     * levelHeight 100 give 1000 + 0.5 × 100 = 1050. checkNotNull throws if the landscape has no
     * info yet.
     */
    open fun refreshLayout() {
        if (height.isNaN()) {
            return
        }
        val landscapeInfo = checkNotNull(getLandscape().info)
        val hudConflictLevel = landscapeInfo.manifest.defaultView.hudConflictLevel
        var hudConflict = -1
        if (hudConflictLevel != -1) {
            val landscapeView = getLandscape().landscapeView
            val container = landscapeView.rootPart.getContainer()
            hudConflict = (height + container.scale * (-landscapeView.verticalOffset + hudConflictLevel * landscapeView.levelHeight)).toInt()
        }
        hudReadConflict.value = hudConflict
    }

    fun setGlassVisibleAboveHud(visible: Boolean) {
        // Position 1 puts the glass directly above the HUD.
        setGlassVisibleWithAlpha(visible, 1)
    }

    fun setGlassVisibleWithAlpha(visible: Boolean, position: Int) {
        // setGlassVisible resets the glass alpha to 0, so the 0.5 alpha and colour 0 must be set
        // after that call.
        setGlassVisible(visible, position)
        sideHudAlpha.alpha = 0.5f
        sideHudAlpha.color = 0
        invalidate()
    }

    fun setGlassVisible(visible: Boolean, position: Int = 2) {
        // Fully transparent by default; only setGlassVisibleWithAlpha gives the glass an alpha.
        sideHudAlpha.alpha = 0.0f
        // Position 1 puts the glass right above the HUD, otherwise below it
        val index = if (position == 1) children.indexOf(hud) + 1 else children.indexOf(hud)
        // Inserting at the HUD's own index pushes the HUD up one place, so the glass ends up
        // beneath it.
        DisplayUtil.addOrRemoveChild(this, sideHudAlpha, visible, index)
        invalidate()
    }

    /**
     * Ends the transition that setInspectorVisible started. A folder at exactly 0 or 1 is finished
     * in place; otherwise it animates to the nearer end, counting as open above 0.5. The actions
     * container is shown only when alpha is above 0.5.
     */
    fun updateGlassTransition(alpha: Float) {
        val progress = inspectorFolderController.getProgress()
        val open = progress > 0.5
        if (inspectorAnimating) {
            inspectorAnimating = false
            inspectorFolderController.setTransitioning(false)
            if (progress == 0.0f || progress == 1.0f) {
                inspectorFolderController.finishTransition()
            } else {
                inspectorFolderController.animateTo(open)
            }
        }
        // Undoes the interactivity lock applied in setInspectorVisible; the TV and display mode 2
        // guard matches the one used there so both sides touch the same controls.
        forecastPanelController.view.isInteractive = true
        timeBarController.view.isInteractive = true
        if (!Device.isTv() && displayMode != 2) {
            actionsContainer.isInteractive = true
            actionsContainer.isVisible = alpha > 0.5f
        }
    }

    /**
     * Fades the time bar and its cursor, the forecast panel, the actions container (not on TV) and
     * a visible top bar together. During an inspector transition, alpha also sets the folder's
     * progress: clamp(inspectorProgress + alpha − inspectorOffset, 0, 1). For example, start 0,
     * offset 0.2 and alpha 0.7 give 0.5.
     */
    open fun applyHudAlpha(alpha: Float) {
        timeBarController.view.cursor.setFadeAlpha(alpha)
        timeBarController.view.alpha = alpha
        forecastPanelController.view.alpha = alpha
        if (!Device.isTv()) {
            actionsContainer.alpha = alpha
        }
        val container = topBarContainer
        if (container != null && container.isVisible) {
            container.alpha = alpha
        }
        if (inspectorAnimating) {
            val value = min(1.0f, max(0.0f, inspectorProgress + alpha - inspectorOffset))
            inspectorFolderController.setProgress(value)
        }
    }

    /**
     * A transition starts only when all three conditions hold: the layout is not a portrait phone,
     * the folder or the inspector option is visible, and the full view's state differs from show.
     * The time bar, forecast panel and actions container are locked either way until
     * updateGlassTransition.
     */
    fun setInspectorVisible(offset: Float, show: Boolean) {
        val stage = requireStage()
        inspectorOffset = offset
        val isLandscapeOrientation = !stage.isPortrait()
        // 0 for a phone held in portrait, 1 otherwise; only a non-zero value lets the transition
        // run.
        val canAnimate = if (rootView.screenLayout == DeviceType.PHONE && !isLandscapeOrientation) 0 else 1
        val inspector = inspectorFolderController.getFullView()
        val need = canAnimate != 0 &&
            (inspectorFolderController.isVisible || UiOptions.Hud.inspector.isVisible) &&
            inspectorFolderController.isFullViewActive() != show
        inspectorAnimating = need
        if (need) {
            if (!show) {
                // When hiding, the mini view is collapsed before the folder starts its transition.
                inspectorFolderController.getMiniView().expanded = false
            }
            inspectorProgress = if (inspectorFolderController.isFullViewActive()) 1.0f else 0.0f
            if (inspectorFolderController.isVisible) {
                inspectorProgress = inspectorFolderController.getProgress()
            }
            inspectorFolderController.setTransitioning(true)
            inspectorFolderController.startTransition(show)
        }
        forecastPanelController.view.isInteractive = false
        timeBarController.view.isInteractive = false
        if (!Device.isTv() && displayMode != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
    }

    fun hudTouchStart() {
        hud.setContentVisible(true)
        eventBox.setContentVisible(true)
        copyrightBar.isVisible = true
        landscapeActionGameButton.setHighlighted(requireStage().touchSystem.focusManager.focusedControl != null)
        invalidate()
        validate()
    }

    /**
     * Hides the same three parts that hudTouchStart shows; it neither lays out again nor clears
     * the highlight.
     */
    fun hudTouchEnd() {
        hud.setContentVisible(false)
        eventBox.setContentVisible(false)
        copyrightBar.isVisible = false
    }

    fun isHudActive(): Boolean {
        return overlayVisible
    }

    fun hasPendingMessages(): Boolean {
        return pendingMessages != 0
    }

    /**
     * Only a change between zero and non-zero fires changeDispatcher: 0→1 and 1→0 fire, 1→2 does
     * not.
     */
    private fun setPendingMessages(count: Int) {
        if (pendingMessages != count) {
            val hadMessages = hasPendingMessages()
            pendingMessages = count
            if (hadMessages != hasPendingMessages()) {
                changeDispatcher.dispatch()
            }
        }
    }

    /**
     * On first use, the backdrop is built from a region covering the whole renderer frame texture
     * and added directly to the stage. It is moved down by 100 (TV) or 400 (otherwise) times the
     * UI scale, and drawn at full size or at 0.65.
     */
    fun setOverlayVisible(visible: Boolean) {
        if (overlayVisible == visible) {
            return
        }
        overlayVisible = visible
        var sprite = overlayBackground
        if (sprite == null) {
            val texture = requireStage().renderer.frameTexture
            val subTexture = TextureRegion(texture, Rect2(0.0f, 0.0f, texture.width.toFloat(), texture.height.toFloat()))
            sprite = SubTextureImage(subTexture)
            val dpiScale = requireStage().touchSystem.scale
            sprite.y = dpiScale * (if (Device.isTv()) 100.0f else 400.0f)
            val scale = if (Device.isTv()) 1.0f else 0.65f
            sprite.scaleX = scale
            sprite.scaleY = scale
            requireStage().addChild(sprite)
            overlayBackground = sprite
        }
        sprite.isVisible = visible
    }

    /**
     * Moves the HUD panel to value over 250 ms. The first call places the panel at value at once;
     * later calls cancel a running tween and start it again toward the new target.
     */
    protected fun setPanelY(value: Float) {
        if (panelY == value) {
            return
        }
        panelY = value
        var tween = yTween
        if (tween == null) {
            tween = TweenFactory.createYTween(hud)
            tween.duration = 250L
            yTween = tween
            hud.y = value
        }
        tween.target = value
        if (tween.isRunning) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * Created once, on first request, and the same arrow is returned afterwards.
     */
    protected fun obtainCompassArrow(): CompassArrow {
        var arrow = compassArrow
        if (arrow == null) {
            arrow = CompassArrow()
            arrow.setDirection(3)
            compassArrow = arrow
        }
        return arrow
    }

    private fun onDoubleTouch(event: Event) {
        // The double tap is marked consumed exactly while the window menu is open.
        event.consumed = rootView.window.menuController.isOpen()
    }

    private fun onWindowModeChange(value: Any?) {
        invalidate()
    }

    private fun onSafeInsetsChange(value: Any?) {
        invalidate()
    }

    /**
     * Only unconsumed events with action 0 are handled. Codes 19 and 20 go to the up and down
     * handlers, 68 posts the egg trigger, and any other code is ignored.
     */
    private fun onKey(keyEvent: RsKeyEvent) {
        val keyCode = keyEvent.keyCode
        val action = keyEvent.action
        if (!keyEvent.consumed && action == 0) {
            when (keyCode) {
                19 -> onUpKey(keyEvent)
                20 -> onDownKey(keyEvent)
                68 -> Clock.mainThread.post {
                    appWindow.eggController.trigger()
                }
            }
        }
    }

    /**
     * From a highlighted time bar, the highlight moves to the actions button, or to the landscape
     * button when the actions button is hidden. Otherwise a key focus target must exist; the live
     * button is highlighted only if it is shown, but the key is consumed either way.
     */
    private fun onDownKey(keyEvent: RsKeyEvent) {
        if (timeBarController.view.isHighlighted()) {
            if (landscapeActionGameButton.isVisible) {
                landscapeActionGameButton.setHighlighted(true)
            } else {
                landscapeButton.setHighlighted(true)
            }
            keyEvent.consumed = true
            return
        }
        if (findKeyFocusTarget() != null) {
            if (liveButtonController.isShown()) {
                liveButtonController.getButton().setHighlighted(true)
            }
            keyEvent.consumed = true
        }
    }

    /**
     * getKeyFocusTarget returns null unless a subclass overrides it, so without an override the up
     * key is never handled here.
     */
    private fun onUpKey(keyEvent: RsKeyEvent) {
        if (findKeyFocusTarget() != null) {
            timeBarController.view.setHighlighted(true)
            keyEvent.consumed = true
        }
    }

    private fun onActorTap(name: String) {
        // The event is logged without parameters before the window handles the named actor.
        Analytics.logEvent("actor_tap_action", null)
        appWindow.handleActorTap(name)
    }

    private fun createActionsContainer(): LayoutContainer2 {
        val layout = HorizontalLayout()
        layout.gap = hudPadding * 1.5f
        layout.verticalAlign = 2
        val container = LayoutContainer2(layout)
        // The container takes input but is not a focus stop itself; autoSize makes it follow its
        // buttons.
        container.isInteractive = true
        container.setFocusEnabled(false)
        container.name = "actionsContainer"
        container.autoSize = true
        return container
    }

    private fun createMessageBubble(msg: String): MessageBubble {
        val textStyle = uiManager.requireScreen().mediumFontStyle
        val landscapeView = getLandscape().landscapeView
        val container = landscapeView.rootPart.getContainer()
        val point = Point2(0.0f, landscapeView.landY)
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val landY = point.values[1]
        val bubble = MessageBubble(textStyle, this)
        bubble.setCenterX(width / 2.0f)
        bubble.setTopY(scrollOffset)
        if (!landY.isNaN()) {
            val y = scrollOffset
            if (y < landY) {
                bubble.setTopY(y + (landY - y) * 0.2f)
            }
        }
        bubble.setAlign(1)
        bubble.setFadeInSec(1.2f)
        bubble.setFadeOutSec(2.4f)
        bubble.setDurationMs(4000L)
        // The UI scheme must supply both alpha and color. A missing color stores the scheme's
        // properties for the crash report and then throws.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        if (color == null) {
            CrashReporter.setVariable("scheme", uiManager.properties.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        bubble.color = color as Int
        bubble.alpha = alpha
        val textField = bubble.textField
        textField.text = msg
        // Text wraps at 600 times the UI scale.
        textField.maxWidth = 600 * uiManager.scale
        // The landscape part fades out while the message is shown and comes back when it hides
        val dimmablePart = getLandscape().landscapeView.dimmablePart
        val fadeOut = dimmablePart.alphaTween
        fadeOut.target = 0.0f
        fadeOut.duration = 1000L
        fadeOut.start()
        // addOnce makes the fade-back run on the first hide only, and it is skipped if the HUD has
        // been disposed by then.
        bubble.onHideStart.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeIn = dimmablePart.alphaTween
                    fadeIn.target = 1.0f
                    fadeIn.duration = 2000L
                    fadeIn.start()
                }
            }
        })
        return bubble
    }

    /**
     * The count rises before start and falls when the bubble finishes, so hasPendingMessages stays
     * true for the bubble's whole life.
     */
    fun showMessage(text: String) {
        val bubble = createMessageBubble(text)
        bubble.onFinish.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                setPendingMessages(pendingMessages - 1)
            }
        })
        setPendingMessages(pendingMessages + 1)
        bubble.start()
    }

    /**
     * The fountain fills the strip from scrollOffset down to the land line, or the full height
     * when the land line is NaN or not below scrollOffset. A strip shorter than 200 × scale is
     * grown to that height around its centre: at scale 1, a 120 px strip at y 300 becomes 200 px
     * at y 260.
     */
    fun createHeartFountain(): ParticleFountain {
        val width = width
        var height = height
        var y = scrollOffset
        val landscapeView = getLandscape().landscapeView
        val container = landscapeView.rootPart.getContainer()
        val point = Point2()
        point.values[1] = landscapeView.landY
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val landY = point.values[1]
        if (!landY.isNaN() && scrollOffset < landY) {
            height = landY - y
        }
        // Throws if the HUD is not on a stage.
        val currentStage = checkNotNull(stage)
        val dpiScale = currentStage.touchSystem.scale
        val minHeight = 200 * dpiScale
        if (height < minHeight) {
            y -= (minHeight - height) / 2
            height = minHeight
        }
        val fountain = ParticleFountain(getLandscape().context)
        fountain.textureName = "Heart"
        fountain.x = 0.0f
        fountain.y = y
        fountain.width = width
        fountain.height = height
        val spriteTree = checkNotNull(AppCore.get().resources.particles.spriteTree)
        // The cast throws if the texture key yields no image of this type.
        val sprite = spriteTree.buildDisplayObjectForKeyOrNull(checkNotNull(fountain.textureName)) as SubTextureImage
        // Scales are chosen so the smallest heart is 20 × scale pixels wide and the largest is
        // twice that.
        fountain.minScale = 20 * dpiScale / sprite.width
        fountain.maxScale = fountain.minScale * 2.0f
        // Fainter on a dark appearance, so the hearts stay subtle against it.
        fountain.alphaLevel = if (landscapeContext.appearance.isDark()) 0.15f else 0.45f
        fountain.duration = 6000L
        fountain.particleCount = 7
        return fountain
    }

    /**
     * Every menu button goes into the actions container, which is built here if it does not exist
     * yet, and shares the one click listener. Padding is 4 × scale on each side.
     */
    protected fun createMenuButton(position: Int): RsButton {
        val dpiScale = requireStage().touchSystem.scale
        val button = RsButton()
        val atlas = requireStage().requireTexturePool()
        button.setTypeName("round-button")
        button.onClick.add(onMenuButtonClick)
        actionsContainer.addChild(button)
        button.setFocusEnabled(true)
        button.pendingTextSkin = atlas.getRequiredImage("ic_more_vert_white_24dp")
        val padding = 4 * dpiScale
        button.setHorizontalPadding(padding)
        button.setVerticalPadding(padding)
        button.setFocusTarget(hudReadConflict)
        return button
    }

    /**
     * Runs only if initialize ran, since the lateinit fields would otherwise be unset. It removes
     * the listeners added to the nest, the containers, the current landscape, the window and the
     * stage, and takes the nest out of this view.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            rootView.landscapeNest.stageState.onDoubleTap.remove(::onDoubleTouch)
            rootView.landscapeNest.onChange.remove(onLandscapeSwitch)
            rootView.landscapeNest.removeFromParent()
            uiSchemeController.dispose()
            eventBox.dispose()
            leftContainer.sizeSignal.remove(onChildResize)
            bottomContainer.sizeSignal.remove(onChildResize)
            nanoMonitor.dispose()
            debugPanelController.stop()
            refreshSwitchController.dispose()
            val landscape = currentLandscape
            if (landscape != null) {
                landscape.onChange.remove(onLandscapeChange)
                currentLandscape = null
            }
            fullScreenButton = null
            appWindow.modeChangeEvent.remove(::onWindowModeChange)
            appWindow.sizeChangeEvent.remove(::onSafeInsetsChange)
            requireStage().resizeEvents.remove(::onKey)
        }
    }

    fun isLandscapeRegular(): Boolean {
        return appWindow.viewMode == AppWindow.ViewMode.REGULAR
    }

    /**
     * The only place the key handlers ask for a target; subclasses supply it through
     * getKeyFocusTarget.
     */
    private fun findKeyFocusTarget(): DisplayObject? {
        return getKeyFocusTarget()
    }

    protected open fun getKeyFocusTarget(): DisplayObject? {
        return null
    }

    /** Dispatched after each layout of the screen; the landscape editor lays its open page out again. */
    val onAfterLayout = EventSignal()

    override fun updateLayout() {
        // The conflict line is recomputed before onAfterLayout fires, so its listeners see the new
        // value.
        refreshLayout()
        onAfterLayout.dispatch()
    }

    /**
     * Called once, near the end of initialize, after the containers, buttons and listeners are in
     * place.
     */
    protected abstract fun createControllers()

    /** The glass: a quad laid over the landscape, beside the HUD, to dim it. */
    val sideHudAlpha = ColorQuad()

    private val contentLayer = DisplayObjectContainer()

    private val backLayer = DisplayObjectContainer()

    private val overlayLayer = Control()

    /**
     * Built on first use, with gap as it stands at that moment.
     */
    private val sideColumn: LayoutContainer2 by lazy { createSideColumn() }

    /**
     * Only the latest task from runTask; an older task finishing later is ignored and does not
     * unlock the HUD.
     */
    private var runningTask: RsTask? = null

    /** The space between stacked HUD elements, px. */
    val gap: Float
        get() = hudPadding

    /** The space between the HUD elements and the screen edges, px. */
    val padding: Float
        get() = baseHudPadding

    /** The HUD's controls take input only while no window overlay covers them. */
    fun isUiEnabled(): Boolean = getOverlay() == null

    /** The layer of the HUD that holds the screen's panels and buttons. */
    fun content(): DisplayObjectContainer = contentLayer

    /** The layer of the HUD drawn beneath the header and the content. */
    fun backLayer(): DisplayObjectContainer = backLayer

    /** The layer covering the whole screen, above the HUD. */
    fun overlay(): Control = overlayLayer

    /** The column of buttons at the screen's side (report, radar, warnings). */
    fun sideColumn(): LayoutContainer2 = sideColumn

    private fun createSideColumn(): LayoutContainer2 {
        val layout = VerticalLayout()
        layout.gap = gap
        val column = LayoutContainer2(layout)
        column.name = "sideColumn"
        return column
    }

    /**
     * Starts [task] and shows it on the HUD: the HUD takes no input until the task finishes.
     * With [zoomToIt] the HUD is laid out again at the end, for the item the task opened.
     */
    fun runTask(task: RsTask, zoomToIt: Boolean) {
        runningTask = task
        hud.isInteractive = false
        // The listener is added before start, so it is in place however soon the task finishes.
        task.onFinishSignal.add {
            if (runningTask === task) {
                runningTask = null
                hud.isInteractive = true
                if (zoomToIt) {
                    refreshLayout()
                }
            }
        }
        task.start()
    }

    /** Brings the HUD back as it is without a game: its content shown, laid out again. */
    fun reset() {
        hud.setForceHidden(false)
        invalidate()
    }

    private val hostView by lazy { HostView(appWindow) }

    /** The window hosting this screen, as the layout sees it. */
    fun hostView(): HostView = hostView

    /** The lowest edge the HUD's elements reach, px from the screen top, as the last layout found. */
    var hudBottomY = 0f
        private set

    /**
     * Called by the layout; actionsTop reads the value back plus one gap, so a bottom of 300 and a
     * gap of 10 give 310.
     */
    fun setHudBottom(y: Float) {
        hudBottomY = y
    }

    private val actionsController by lazy { ActionsController(this) }

    /** Places the row of action buttons. */
    fun actionsController(): ActionsController = actionsController

    /** Lays the screen out again when the warning button shows or hides. */
    fun warningVisibilityListener(): EventListener<Any?> = onChildResize

    /** The screen this HUD belongs to. */
    fun getScreenController(): BaseScreen = rootView

    /** The side column's landscape button; a screen that did not create it gets it on first use. */
    fun columnItem(): LandscapeButton {
        // Built here at most once when no subclass assigned it; later calls return the same
        // button.
        if (!this::landscapeButton.isInitialized) {
            landscapeButton = LandscapeButton(rootView)
        }
        return landscapeButton
    }

    /** The side column's last item, the landscape actions button (the warning button goes before it). */
    fun columnEndItem(): LandscapeActionsButton = landscapeActionGameButton

    /** Set to have the next layout reset the moment view (phone). */
    var resetPending = false

    private var weatherWarningButton: WarningButton? = null

    /** The phone's weather warning beside the time, made by the first layout that shows it. */
    fun weatherWarning(): WarningButton? = weatherWarningButton

    fun setWeatherWarning(button: WarningButton?) {
        weatherWarningButton = button
    }

    /**
     * Any tap event on the warning just invalidates the layout.
     */
    private val onWeatherWarningTap = EventListener<Any?> { invalidate() }

    /** Taps on the phone's weather warning lay the HUD out again. */
    fun weatherWarningListener(): EventListener<Any?> = onWeatherWarningTap

    /** Where the row of action buttons starts: one gap below the HUD's lowest element (phone). */
    fun actionsTop(): Float = hudBottomY + gap

    /** Backdrop of the whole HUD, sized to it while it is attached. */
    val background = ColorQuad()

    /** The screen's landscape view (the nest the landscapes are shown in). */
    val landscapeView: app.landscape2.LandscapeView2
        get() = rootView.landscapeNest

    /** Views that take pointer input before the landscape beneath them. */
    val inputController = HudInputController()

    /** Top of the live button, as the tablet layout placed it last. */
    var liveButtonTop = 0f
        private set

    fun setLiveButtonTop(y: Float) {
        liveButtonTop = y
    }

    /** Room kept free above the bottom inset, in pixels; the HUD keeps none. */
    fun bottomMargin(): Int = 0

    /** Background skin given to HUD items laid over the landscape; null for none. */
    var skin: DisplayObject? = null

    /** Run when the HUD's state (such as full screen) changes. */
    val onStateChange = StateCallbacks()

    /** True while the HUD is in full screen; the info flow is hidden then. */
    var isFullScreen = false
        set(value) {
            // Listeners run only on a real change of state.
            if (field == value) return
            field = value
            onStateChange.dispatch()
        }

    /** Opens the panel of the current landscape's actions over the screen; [actionId] names one to pick, null for none. */
    fun showActions(actionId: String?) {
        // The session runs one panel at a time.
        actionsSession.startGame(app.football.LandscapeActionsPanel(rootView))
    }

    /** Runs the actions panel over the screen, one at a time; a stopped panel leaves the screen once it has slid out. */
    private val actionsSession by lazy { app.preload.GameSession(rootView) }

    /** Landscape preview state; LandscapeSelectPanel is shown while it is visible. */
    val uiContext = app.landscape.ui.LandscapePreview()

    /** The controller of the HUD's time bar, as the slideshow reaches the bar (mainContainer.root). */
    val mainContainer: LandscapeInfoController get() = timeBarController
}

/** The HUD's overlay layer (overlay()). */
val LandscapeHudView.overlayLayer: Control get() = overlay()
