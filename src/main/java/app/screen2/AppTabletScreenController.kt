/*
 * Builds and lays out the tablet landscape HUD. createControllers makes the sub-controllers and a
 * horizontal row of round buttons, and subscribes the listeners. updateLayout stacks the views
 * from the top: the forecast panel, the time bar, the inspector, the button row, the time
 * indicator, the home bar and the live button. It then places the info flow, the nano monitor, the
 * event box and the landscape nest. updateLayout also stores the shown and hidden positions that
 * applyHudAlpha blends between, so it must run before any alpha is applied.
 * doBeforeChildrenDispose undoes the subscriptions and disposes the controllers.
 */
package app.screen2

import device.Device
import app.football.LandscapeActionsPanel
import geometry.Point2
import geometry.Rect2
import app.hud.RsButton
import app.indicators.TemperatureIndicator
import rs.lib.mp.ui.layout.HorizontalLayout
import i18n.Localizer
import app.momentview.InspectorFolder
import debug.DebugFlags
import app.thread.Clock
import app.screen.BaseScreen
import weather2.WeatherStage
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureImage
import timeline.MomentView
import rs.lib.mp.ui.LayoutContainer2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class AppTabletScreenController(view: BaseScreen) : LandscapeHudView(view) {
    /**
     * Horizontal inset for most views, taken from hudPadding once it has been raised to at least
     * 2.5% of the screen width.
     */
    private var sideInset: Int = 0
    /**
     * Starting y of the top-down layout, taken from baseHudPadding once it has been raised to at
     * least 2.5% of the screen height.
     */
    private var topInset: Int = 0
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * The button row's x at HUD alpha 1 (shownX) and alpha 0 (hiddenX). updateLayout writes both.
     */
    private var shownX = 0f
    private var hiddenX = 0f
    /**
     * The time indicator's y at HUD alpha 0 (endY) and alpha 1 (startY). updateLayout writes both.
     */
    private var endY = 0f
    private var startY = 0f
    /**
     * Set only when MpLogger.rd is true, because the button is created only then.
     */
    private var eggButton: RsButton? = null
    private var landscapeIdButton: LandscapeIdButton? = null
    /**
     * Kept so that dispose can unsubscribe locationListener before disposing the button.
     */
    private var locationButton: LocationButton? = null

    /** The home location button below the indicators. */
    private val homeBar: HomeButton by lazy { HomeButton(rootView) }

    /** Showing or hiding the home button relayouts the HUD. */
    private val booleanHandler: (Any?) -> Unit = { invalidate() }

    /** A tap on the location banner opens the location search. */
    private val locationListener = EventListener<Any?> { Clock.mainThread.post { appWindow.nativeUi.openSearch() } }

    /**
     * Holds 2.5% of the screen width and height. values[1] is also the gap kept below the event
     * box.
     */
    private val screenPadding = Point2(0f, 0f)

    /**
     * The post runs later, possibly after dispose, so the isDisposed check stops it from
     * invalidating a disposed view.
     */
    private val optionsListener = EventListener<Any?> { threadController.post { if (!isDisposed) invalidate() } }

    /**
     * Each of these three listeners posts its action to the main thread, so the action runs after
     * the click dispatch returns.
     */
    private val reloadListener = ReloadButtonListener(view)
    private val tvSettingsListener = TvSettingsListener(view)
    private val moreListener = MoreButtonListener(view)
    private val eggListener = EventListener<RsButton> {
        Clock.mainThread.post { appWindow.eggController.trigger() }
    }

    /**
     * The landscape id is read only when the posted block runs, so it is always the landscape
     * current at that moment.
     */
    private var landscapeIdListener = EventListener<RsButton> {
        Clock.mainThread.post {
            if (!isDisposed) {
                val id = getLandscape().requireInfo().id
                appWindow.openLandscapeOrganizer(id)
            }
        }
    }

    /**
     * Listeners are removed before their emitters are disposed, so no callback reaches a
     * half-disposed object.
     */
    override fun doBeforeChildrenDispose() {
        val x = locationButton
        if (x != null) {
            val i = x.clickEvent
            i.remove(locationListener)
            x.dispose()
            locationButton = null
        }
        landscapeButton.dispose()
        landscapeActionGameButton.dispose()
        val h2 = landscapeIdButton?.onClick
        h2?.remove(landscapeIdListener)
        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        homeBar.onVisibleChange.remove(booleanHandler)
        homeBar.dispose()

        // The removal is posted to the main thread like the add in createControllers, so it runs
        // after this method has returned.
        Clock.mainThread.post { YoModel.options.onChange.remove(optionsListener) }
        super.doBeforeChildrenDispose()
    }

    override fun createControllers() {
        val sc = requireStage()
        hud.setManaged(true)
        val uiManager = sc.touchSystem
        val dpr = uiManager.scale
        // Example: a screen 2000 wide gives 50, so a hudPadding of 30 is raised to 50 and
        // sideInset becomes 50. The top inset uses the height-based value instead.
        screenPadding.values[0] = Device.screenWidth() * 0.025f
        screenPadding.values[1] = Device.screenHeight() * 0.025f
        hudPadding = hudPadding.coerceAtLeast(screenPadding.values[0])
        baseHudPadding = baseHudPadding.coerceAtLeast(screenPadding.values[1])
        sideInset = hudPadding.toInt()
        topInset = baseHudPadding.toInt()

        topBarContainer = TopBarView()
        landscapeViewButtonsController = LandscapeViewButtonsController(this)
        timeBarController = LandscapeInfoController(rootView)
        timeIndicatorController = HudButtonController(this)
        // The same moment model drives both the MomentView and the TemperatureIndicator handed to
        // InspectorFolder.
        val factory = rootView.clientController.mainMomentModel
        val inspectorFolder = MomentView(factory)
        inspectorFolder.isEditable = true
        inspectorFolder.isInteractive = true
        val levelIndicator = TemperatureIndicator(rootView, factory)
        inspectorFolderController = InspectorFolder(this, inspectorFolder, levelIndicator)
        infoFlowController = InfoFlowLayout(this)
        liveButtonController = LiveButtonPresenter(this)
        precipitationChanceController = PrecipitationChanceWidget(this)
        homeBar.onVisibleChange.add(booleanHandler)
        this.timeBarContainer = DisplayObjectContainer()
        // Children are drawn in the order they are added. updateLayout later inserts the inspector
        // at this view's index, which puts it beneath this view.
        this.hud.addChild(landscapeViewButtonsController.view)
        this.hud.addChild(timeBarController.getOrCreateView())
        // The info flow's top bar: it goes beside or below the time bar, as it was aligned to it.
        topBar = timeBarController.view
        forecastPanelController = LicenseCountdownController(rootView)
        // Must run before layout, because the panel is linked to the time bar view.
        this.forecastPanelController.getOrCreateView().setTimeBar(this.timeBarController.view)
        hud.addChild(forecastPanelController.getOrCreateView())
        forecastPanelController.getOrCreateView().apply {
            setAutoHeight(true)
            // Truncated to whole pixels. For example, dpr 1.25 gives 12.5, which becomes 12.
            tileGap = (10 * dpr).toInt().toFloat()
            padding = 0
            setMultiline(false)
        }

        val buttonLayout = HorizontalLayout()
        buttonLayout.gap = 8 * dpr
        buttonLayout.verticalAlign = 2
        tvButtons = LayoutContainer2(buttonLayout).also {
            it.name = "tvButtons"
        }
        this.hud.addChild(tvButtons)
        val package1 = WeatherStage.instance.requireTexturePool()
        // At windowLevel 2 the whole row is hidden, and each button below is hidden as well.
        tvButtons.isVisible = rootView.windowLevel != 2

        this.landscapeActionGameButton = LandscapeActionsButton(rootView)
        val landscapeActionGameButton = this.landscapeActionGameButton
        tvButtons.addChild(landscapeActionGameButton)
        if (rootView.windowLevel == 2) landscapeActionGameButton.isVisible = false

        this.landscapeButton = LandscapeButton(rootView)
        val landscapeButton = this.landscapeButton
        tvButtons.addChild(landscapeButton)
        if (rootView.windowLevel == 2) landscapeButton.isVisible = false

        val reloadButton = RsButton()
        reloadButton.setTypeName("round-button")
        reloadButton.invalidate()
        reloadButton.pendingTextSkin = SubTextureImage(package1.getTextureRegion("reload"))
        reloadButton.setFocusTarget(hudReadConflict)
        tvButtons.addChild(reloadButton)
        if (rootView.windowLevel == 2) {
            reloadButton.isVisible = false
        }
        reloadButton.onClick.add(reloadListener)

        val tvSettingsButton = RsButton()
        tvSettingsButton.setTypeName("round-button")
        tvSettingsButton.invalidate()
        tvSettingsButton.pendingTextSkin = SubTextureImage(package1.getTextureRegion("tv-settings"))
        tvSettingsButton.setFocusTarget(hudReadConflict)
        tvButtons.addChild(tvSettingsButton)
        if (rootView.windowLevel == 2) {
            tvSettingsButton.isVisible = false
        }
        tvSettingsButton.onClick.add(tvSettingsListener)

        // Used as the height of the location and landscape id buttons, for example 106 at dpr 2.
        val buttonWidth = 53 * dpr
        val locationButton = LocationButton(rootView)
        locationButton.height = buttonWidth
        // At windowLevel 2 the location button stays in the row but ignores taps.
        locationButton.isInteractive = rootView.windowLevel != 2
        locationButton.minWidth = 100 * dpr
        locationButton.clickEvent.add(locationListener)
        tvButtons.addChild(locationButton)
        this.locationButton = locationButton

        val landscapeIdButton = LandscapeIdButton(rootView)
        this.landscapeIdButton = landscapeIdButton
        landscapeIdButton.height = buttonWidth
        landscapeIdButton.setIconPadding(16 * dpr)
        landscapeIdButton.onClick.add(landscapeIdListener)
        this.landscapeIdButton = landscapeIdButton
        tvButtons.addChild(landscapeIdButton)

        // The egg and more buttons exist only when MpLogger.rd is true.
        if (MpLogger.rd) {
            val eggButton = RsButton()
            eggButton.setTypeName("round-button")
            eggButton.invalidate()
            eggButton.pendingTextSkin = SubTextureImage(package1.getTextureRegion("egg"))
            eggButton.setFocusTarget(hudReadConflict)
            tvButtons.addChild(eggButton)
            if (rootView.windowLevel == 2) {
                eggButton.isVisible = false
            }
            eggButton.onClick.add(eggListener)
            this.eggButton = eggButton

            val moreButton = RsButton()
            moreButton.setTypeName("round-button")
            moreButton.invalidate()
            moreButton.pendingTextSkin = SubTextureImage(package1.getTextureRegion("ic_more_vert_white_24dp"))
            moreButton.setFocusTarget(hudReadConflict)
            tvButtons.addChild(moreButton)
            if (rootView.windowLevel == 2) {
                moreButton.isVisible = false
            }
            moreButton.onClick.add(moreListener)
        }

        // Added last, so the time indicator draws above the earlier HUD children.
        hud.addChild(timeIndicatorController.getOrCreateView())
        hud.isOpen = UiOptions.hud.isVisible

        // Subscribed on the main thread. The matching removal happens in doBeforeChildrenDispose.
        Clock.mainThread.post { YoModel.options.onChange.add(optionsListener) }
        uiManager.focusManager.setLastFocusTarget(forecastPanelController.getOrCreateView())
    }

    /**
     * Returns the first focused RsButton in the row, or null if none has focus. Children that are
     * not RsButton count as unfocused.
     */
    override fun getKeyFocusTarget(): DisplayObject? {
        return tvButtons.children.firstOrNull {
            (it as? RsButton)?.hasFocus() ?: false
        }
    }

    /**
     * Linear blend between the stored positions. Example: hiddenX -300, shownX 50 and alpha 0.5
     * give -300 + 0.5 × 350 = -125.
     */
    override fun applyHudAlpha(alpha: Float) {
        super.applyHudAlpha(alpha)
        tvButtons.x = hiddenX + alpha * (shownX - hiddenX)
        timeIndicatorController.view.y = endY + alpha * (startY - endY)
    }

    override fun updateLayout() {
        super.updateLayout()
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val rtl = Localizer.isRtl
        val dpr = stage.touchSystem.scale
        val hudVisible = UiOptions.hud.isVisible
        val stageWidth = this.width
        val stageHeight = this.height
        // A zero size is logged and the layout is left as it was.
        if (stageWidth == 0f || stageHeight == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$stageWidth, stage.height=$stageHeight")
            return
        }
        // y is a running cursor that grows downward as each view is placed.
        var y = topInset.toFloat()

        val screenNest = forecastPanelController.getOrCreateView()
        screenNest.isVisible = true
        screenNest.autoSize = false
        // Example: dpr 1.5 gives a height of 120 and a start inset of floor(124 × 1.5) = 186.
        screenNest.height = floor(80 * dpr.toDouble()).toInt().toFloat()
        screenNest.width = stageWidth - 2 * sideInset
        screenNest.setStartInset(floor((114 * dpr + 10 * dpr).toDouble()).toFloat())
        screenNest.validate()
        screenNest.x = (sideInset).toFloat()
        screenNest.y = floor(y.toDouble()).toFloat()

        // The time bar goes directly under the forecast panel, indented by sideInset plus 20·dpr.
        y += screenNest.height
        val zoneView = timeBarController.view
        zoneView.isVisible = true
        val startOffset = 20 * dpr
        timeBarController.view.sideMargin = sideInset + startOffset
        zoneView.width = stageWidth - sideInset * 2
        zoneView.validate()
        zoneView.x = sideInset.toFloat()
        zoneView.y = floor(y.toDouble()).toFloat()
        y += zoneView.height

        // At this point y equals topInset plus the heights of the forecast panel and the time bar.
        hud.setTopContentHeight(y)

        // When the HUD is hidden, the content is shifted up above the screen edge
        val contentOffset = if (hudVisible) 0f else floor(-y - 0.5f * dpr.toDouble()).toFloat() - (if (DebugFlags.offsetHiddenHud) 400 * dpr else 0f)
        setPanelY(contentOffset)

        val inspector = inspectorFolderController
        // The inspector is inserted only once, at the index of the landscape buttons view, so it
        // draws beneath them.
        if (inspector.parent == null) {
            val controlIndex = hud.children.indexOf(landscapeViewButtonsController.view)
            DisplayUtil.addOrRemoveChild(hud, inspector, true, controlIndex)
        }
        inspector.isVisible = true
        // The full view is active unless the HUD is shown and the inspector option is off.
        val controllerVisible = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.setFullViewActive(!controllerVisible)

        inspector.width = stageWidth
        inspector.setPadding(sideInset)
        inspector.validate()
        inspector.x = 0f

        // The inspector sits baseHudPadding below the top content. The cursor advances by the same
        // amount, floored.
        inspector.y = baseHudPadding + y
        y = floor((y + baseHudPadding).toDouble()).toFloat()

        shownX = sideInset.toFloat()
        val tvButtons = this.tvButtons as LayoutContainer2
        // The row is validated first so that its width is current. hiddenX then places the row
        // fully off the left edge.
        tvButtons.validate()
        val tvButtonsWidth = tvButtons.width
        hiddenX = -tvButtonsWidth
        tvButtons.x = floor((if (hudVisible) shownX else hiddenX).toDouble()).toFloat()
        tvButtons.y = y
        // Used for the badge position: baseHudPadding when the HUD is hidden, otherwise the row's
        // bottom plus padding.
        var panelTop = baseHudPadding
        if (hudVisible) {
            panelTop = tvButtons.y + tvButtons.height + baseHudPadding
        }
        endY = y
        startY = floor((tvButtons.y + tvButtons.height).toDouble() + baseHudPadding).toFloat()
        // The indicator moves below the row only when the HUD is shown outside windowLevel 2.
        // Otherwise it takes the row's own y.
        if (hudVisible && rootView.windowLevel != 2) {
            y = startY
        }
        val textX = sideInset.toFloat()
        val indicatorView = timeIndicatorController.view
        indicatorView.isVisible = true
        indicatorView.validate()
        indicatorView.x = floor(textX.toDouble()).toFloat()
        indicatorView.y = floor(y.toDouble()).toFloat()
        // bottom tracks the lowest placed edge and becomes the HUD height. rowY is truncated to an
        // integer.
        var bottom = indicatorView.height + y
        var rowY = (baseHudPadding + bottom).toInt()

        val textView = homeBar
        // The home bar is laid out only while visible and is added to the HUD on first use.
        if (textView.isVisible) {
            if (textView.parent == null) {
                hud.addChild(textView)
            }
            textView.validate()
            // In RTL the bar is aligned to the right. Example: width 1000, bar width 200 and
            // hudPadding 50 give x = 750.
            textView.x = floor(if (rtl) (width - textView.width - hudPadding).toDouble() else textX.toDouble()).toFloat()
            val rowTop = rowY.toFloat()
            textView.y = rowTop
            rowY = (rowTop + textView.height + baseHudPadding).toInt()
            val rowBottom = rowY.toFloat()
            if (rowBottom > bottom) {
                bottom = rowBottom
            }
        }

        liveButtonController.forceRefresh()
        val liveView = liveButtonController.getContainer()
        if (liveView.parent == null) {
            hud.addChild(liveView)
        }
        liveView.validate()
        // The live button is anchored to the right edge in RTL and to the left edge otherwise.
        liveButtonController.setParentX(if (rtl) width else 0f)
        liveButtonController.updatePosition()
        liveView.y = rowY.toFloat()
        // The live row's bottom plus padding is floored, then truncated to an integer.
        val liveBottom = (rowY + floor((liveView.height + baseHudPadding).toDouble()).toFloat().toInt()).toFloat()
        val liveEnd = liveBottom
        if (liveEnd > bottom) {
            bottom = liveEnd
        }

        // Badges start 20·dpr below panelTop. The debug panel, when shown, sits at the same y on
        // the left edge.
        val badgeY = panelTop + startOffset
        val badgePanel = infoFlowController.getFlowContainer()
        if (badgePanel.parent == null) {
            hud.addChild(badgePanel)
        }
        infoFlowController.layoutChildren(badgeY)

        val landscapeInfoView = debugPanelController.panel
        if (landscapeInfoView != null && landscapeInfoView.isVisible) {
            landscapeInfoView.x = 0f
            landscapeInfoView.y = badgeY
            landscapeInfoView.height
        }

        // The HUD is as wide as the stage and as tall as the lowest placed row.
        hud.setSize(stageWidth, bottom)
        val manifest = getLandscape().requireInfo().manifest
        val panel = getOverlay()
        if (manifest.toOverlayCopyrightBar && panel != null) {
            val isForecastPanel = panel is LandscapeActionsPanel
        }

        val addNano = DebugOptions.isNanoMonitorVisible()
        val nanoMonitorTextField = nanoMonitor
        if (addNano && nanoMonitorTextField.parent == null) {
            addChild(nanoMonitorTextField)
        }
        nanoMonitorTextField.isVisible = addNano
        if (addNano) {
            nanoMonitorTextField.validate()
            // Example: liveBottom 400, padding 20 and stage height 1000 give max(420, 500) = 500.
            val maxY = max(liveBottom + baseHudPadding, stageHeight / 2f)
            nanoMonitorTextField.x = sideInset.toFloat()
            nanoMonitorTextField.y = maxY
        }

        val eventBox = this.eventBox
        // The event box is started only once, when it is first added.
        if (eventBox.parent == null) {
            addChild(eventBox)
            this.eventBox.start()
        }
        eventBox.isVisible = true
        eventBox.validate()
        eventBox.x = sideInset.toFloat()
        // Bottom-aligned, leaving a gap of 2.5% of the screen height.
        eventBox.y = (0 + height - 0f - eventBox.height - screenPadding.values[1])

        val view2 = rootView.landscapeNest
        view2.context.topInset = 100 * dpr
        // The landscape nest fills the width and the height minus one, truncated. Its clip rect
        // matches those bounds.
        view2.setBounds(0f, 0f, stageWidth, (height - 1).toInt().toFloat())
        view2.clipRect = Rect2(0f, 0f, view2.width, view2.height)
    }

    private class MoreButtonListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread.post { openMoreMenu(screen) }
        }

        private fun openMoreMenu(screen: BaseScreen) {
            screen.window.nativeUi.openMenu()
        }
    }

    private class TvSettingsListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread.post { openTvSettings(screen) }
        }

        private fun openTvSettings(screen: BaseScreen) {
            screen.window.nativeUi.showSettings()
        }
    }

    private class ReloadButtonListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread.post { reloadScreen(screen) }
        }

        private fun reloadScreen(screen: BaseScreen) {
            screen.window.reload()
        }
    }
}
