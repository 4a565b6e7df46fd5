/*
 * Builds and lays out the landscape tablet HUD. createControllers creates the child controllers
 * and views, adds them to the hud, topBarContainer and this view, and wires size, visibility and
 * options listeners. updateLayout stacks the top bar or header, forecast panel, time bar and
 * inspector folder down a y cursor. It then fills two column cursors, which swap sides in
 * right-to-left layouts, and tracks the lowest content point in bottom to size the hud. After that
 * it places the bottom bars, the alarm prompt and the event box, and sets the landscape view
 * bounds. doBeforeChildrenDispose removes the same listeners and disposes the controllers before
 * the base class disposes the children.
 */
package app.screen2

import alarm.SnoozeDismissPanel
import app.preload.AppWindow
import geometry.Rect2
import app.momentview.InspectorFolder
import app.header.ScreenHeader
import app.indicators.TemperatureIndicator
import app.football.LandscapeActionsPanel
import i18n.Localizer
import debug.DebugFlags
import app.thread.Clock
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.screen.BaseScreen
import timeline.MomentView
import util.DimensionUtils
import yo.core.options.CoreOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class AppTabletScreenController2(view: BaseScreen) : LandscapeHudView(view) {
    /**
     * Read only by isStageSplit, where true forces the split layout even when the stage's
     * isVisible3 is false.
     */
    private var forceSideLayout = false

    /** The location and weather banner at the top. */
    private var weatherBanner: LocationButton? = null
    /**
     * An empty container added to the hud before the header and topBarContainer; updateLayout uses
     * its index in hud.children as the insert index for the inspector folder.
     */
    private lateinit var underlay: DisplayObjectContainer
    /**
     * Created hidden and floating; when visible, updateLayout pins it to the right edge just under
     * the lowest HUD content.
     */
    private lateinit var warningButton: WarningButton

    /** Size and visibility changes of the banner and the warning button relayout the HUD. */
    private val weatherBannerListener: (Any?) -> Unit = { invalidate() }
    private val warningVisibilityListener: (Any?) -> Unit = { invalidate() }

    init {
        maxVisibleItems = 1
    }

    /**
     * Returns at once after disposal; the relayout is posted and rechecks isDisposed because the
     * view may be disposed before the posted block runs.
     */
    private val optionsListener: EventListener<Any?> = EventListener {
        if (isDisposed) return@EventListener
        updateHudOptions()
        threadController.post {
            if (!isDisposed) invalidate()
        }
    }

    /**
     * Split mode decides whether the top bar or the header is shown, and hides the location banner
     * and the overlay button.
     */
    private fun isStageSplit(): Boolean {
        return this.requireStage().isVisible3() || this.forceSideLayout
    }

    /**
     * The forced-hidden value is computed on the calling thread, then applied on
     * threadController's thread, and is skipped if disposal happens in between.
     */
    private fun updateHudOptions() {
        val on = (CoreOptions.hideHud() || DebugFlags.isScreenshotMode || DebugFlags.isPromoMode)
        threadController.post {
            if (this.isDisposed) return@post
            hud.setForceHidden(on)
        }
    }

    /**
     * Each listener is removed before its source is disposed, and nullable references are cleared
     * so updateLayout's null checks treat them as gone; super runs last.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // Mirrors the add in createControllers; the removal must come before the dispose call
            // on the next line.
            precipitationChanceController.getContainer().sizeSignal.remove(onChildResize)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.dispose()
            actionsContainer.sizeSignal.remove(onChildResize)
            val moreButton = overlayButton
            if (moreButton != null) {
                moreButton.onClick.remove(onMenuButtonClick)
                overlayButton = null
            }
            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            landscapeActionGameButton.dispose()
            val banner = weatherBanner
            if (banner != null) {
                banner.sizeSignal.remove(weatherBannerListener)
                banner.dispose()
                weatherBanner = null
            }
            // The listener was added through Clock.mainThread.post, so it is removed the same
            // way, keeping add and remove on the same thread.
            Clock.mainThread.post {
                YoModel.options.onChange.remove(optionsListener)
            }
            warningButton.onVisibleChange.remove(warningVisibilityListener)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * The order of addChild calls on the hud sets the child order: underlay, then header, then
     * topBarContainer. Listeners added here are removed in doBeforeChildrenDispose.
     */
    override fun createControllers() {
        header = ScreenHeader(rootView.screen)
        // The top bar's container, as the phone screen makes it; updateLayout shows and sizes it.
        topBar = TopBarView()
        debugPanelController = DebugPanelController(rootView)
        val bottomBar = ColorQuad()
        bottomBar.name = "bottomBar"
        bottomInsetBar = bottomBar
        forecastPanelController = LicenseCountdownController(rootView)
        timeBarController = LandscapeInfoController(rootView)
        timeIndicatorController = HudButtonController(this)
        // The moment view and the temperature indicator share the main moment model, and both are
        // handed to the inspector folder.
        val momentModel = rootView.clientController.mainMomentModel
        val momentView = MomentView(momentModel)
        momentView.isEditable = true
        momentView.isInteractive = true
        val temperatureIndicator = TemperatureIndicator(rootView, momentModel)
        inspectorFolderController = InspectorFolder(this, momentView, temperatureIndicator)
        infoFlowController = InfoFlowLayout(this)
        liveButtonController = LiveButtonPresenter(this)
        precipitationChanceController = PrecipitationChanceWidget(this)
        // Size changes of the precipitation widget call onChildResize until
        // doBeforeChildrenDispose removes the listener.
        precipitationChanceController.getContainer().sizeSignal.add(onChildResize)
        landscapeViewButtonsController = LandscapeViewButtonsController(this)
        alarmPromptController = SnoozeDismissPanel(this)
        host.HostApp.instance.alarmController.attach(alarmPromptController)
        underlay = DisplayObjectContainer()
        hud.addChild(underlay)
        hud.addChild(header)
        hud.addChild(topBarContainer)
        // getOrCreateView creates the forecast panel on its first call and then returns that same
        // panel, so this call and the later ones refer to one object.
        forecastPanelController.getOrCreateView().setTimeBar(timeBarController.getOrCreateView())
        topBarContainer.addChild(forecastPanelController.getOrCreateView())
        topBarContainer.addChild(timeBarController.view)
        topBarContainer.addChild(timeIndicatorController.getOrCreateView())
        // Minimum banner width is 100 density units; with a touch scale of 2 it is 200.
        val dpiScale = requireStage().touchSystem.scale
        val banner = LocationButton(rootView)
        banner.minWidth = 100 * dpiScale
        banner.sizeSignal.add(weatherBannerListener)
        topBarContainer.addChild(banner)
        weatherBanner = banner
        reportWeatherButton = ReportWeatherButton(rootView)
        radarButton = RadarButton(rootView)
        landscapeButton = LandscapeButton(rootView)
        topBarContainer.addChild(actionsContainer)
        actionsContainer.sizeSignal.add(onChildResize)
        // Starts hidden; every later visibility change calls invalidate through
        // warningVisibilityListener.
        val warning = WarningButton(rootView)
        warning.isVisible = false
        warning.setFloating(true)
        warning.onVisibleChange.add(warningVisibilityListener)
        warningButton = warning
        landscapeActionGameButton = LandscapeActionsButton(rootView)
        addChild(leftContainer)
        addChild(bottomContainer)
        inputController.blockers.add(forecastPanelController.getOrCreateView())
        hud.isOpen = UiOptions.hud.isVisible
        // The options hookup is posted to the main thread, and the disposal check skips it if the
        // screen is already gone when it runs.
        Clock.mainThread.post {
            if (isDisposed) return@post
            updateHudOptions()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    /**
     * Uses the y cursor for the stacked top panels, mainColumnY and sideColumnY for the two
     * columns below them, and bottom for the lowest HUD content, which becomes the hud height.
     */
    override fun updateLayout() {
        super.updateLayout()
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val rtl = Localizer.isRtl
        val dpiScale = stage.touchSystem.scale
        val isHudVisible = hud.isOpen
        val manifest = getLandscape().requireInfo().manifest
        val w = this.width
        val h = this.height
        // A zero width or height logs a severe message and returns without positioning anything.
        if (w == 0f || h == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$w, stage.height=$h")
            return
        }
        // Define the top offset used to position HUD elements below the system UI.
        val topOffset = rootView.insets().top().toFloat()

        if (background.parent != null) {
            background.setSize(this.width, this.height)
        }

        // Lay out the top bar.
        val topBar = topBar
        // The top bar needs both non-split mode and a top inset. For example, with an inset of 24
        // it covers 0 to 24 and y starts at 24. The header needs split mode, so the two are never
        // shown together.
        val showTopBar = !this.isStageSplit() && topOffset != 0.0f
        DisplayUtil.addOrRemoveChild(hud, topBar, showTopBar)
        // y currently represents the "cursor" position in the HUD. In this case,
        // it marks the bottom edge of the top panel.
        var y: Float
        if (showTopBar) {
            topBar.x = 0.0f
            topBar.y = 0.0f
            topBar.setSize(this.width, topOffset)
            y = topOffset
        } else {
            y = 0.0f
        }
        // Layout the header at the very top of the HUD content.
        val header = header
        header.setTopPadding(topOffset)
        // In split mode the top bar is hidden, so y is 0 here and the header covers the inset
        // through its top padding. With topOffset 24 and scale 2 its height is floor(24 + 128) =
        // 152.
        val showHeader = this.isStageSplit() && this.displayMode != 2
        header.isVisible = showHeader
        if (showHeader) {
            header.x = 0.0f
            header.y = floor(y)
            val headerHeight = floor(topOffset + 64.0 * dpiScale).toFloat()
            header.setSize(w, headerHeight)
            y += header.height
        }
        // Lay out the forecast panel.
        val forecastPanel = forecastPanelController.getOrCreateView()
        // The forecast panel and time bar are hidden in displayMode 2. Otherwise each is validated
        // after its width is set so that its height is known before y advances past it.
        var visible2: Boolean = this.displayMode != 2
        forecastPanel.isVisible = visible2
        if (visible2) {
            forecastPanel.isEnabled = this.isUiEnabled()
            // Compact mode follows only the stage's isVisible3, not forceSideLayout.
            forecastPanelController.view.setCompactMode(stage.isVisible3())
            forecastPanel.width = w
            forecastPanel.validate()
            forecastPanel.x = 0.0f
            forecastPanel.y = floor(y)
            y += forecastPanel.height
        }
        // Lay out the time bar.
        val timeBar = timeBarController.view
        visible2 = this.displayMode != 2
        timeBar.isVisible = visible2
        if (visible2) {
            timeBar.isEnabled = this.isUiEnabled()
            timeBar.width = w
            timeBar.validate()
            timeBar.x = 0.0f
            timeBar.y = floor(y)
            y += timeBar.height
        }
        // Reserve room below the panels for the debug forecast placeholder.
        val panelsBottom = if (DebugFlags.showForecastPlaceholder) 90 * dpiScale + y else y
        hud.setTopContentHeight(panelsBottom - topOffset)
        // The two column cursors swap sides in right-to-left layouts.
        var mainColumnY = (panelsBottom + baseHudPadding).toInt()
        width
        val inspectorFolder = inspectorFolderController
        // The inspector folder is added only once. It goes into topBarContainer at the index that
        // underlay has in hud.children.
        if (inspectorFolder.parent == null) {
            val index = hud.children.indexOf(underlay)
            DisplayUtil.addOrRemoveChild(topBarContainer, inspectorFolder, true, index)
        }
        if (this.pendingLayout) {
            inspectorFolder.requestLayout()
        }
        inspectorFolder.isVisible = true
        inspectorFolder.isEnabled = this.isUiEnabled()
        // The full view is switched off only when the HUD is open and the inspector option is
        // hidden.
        val inspectorCollapsed = isHudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.setFullViewActive(!inspectorCollapsed)
        inspectorFolder.width = w
        inspectorFolder.setPadding(hudPadding.toInt())
        inspectorFolder.validate()
        inspectorFolder.x = 0.0f
        inspectorFolder.y = baseHudPadding + y
        // bottom is the lowest y position of the top HUD content.
        var bottom = inspectorFolder.y + inspectorFolder.height
        var sideColumnY: Int
        // In right-to-left layouts the column below the inspector becomes the main column, and the
        // side column takes the earlier main value. Otherwise the side column starts below the
        // inspector.
        if (rtl) {
            val inspectorColumnY = (baseHudPadding + bottom).toInt()
            sideColumnY = mainColumnY
            mainColumnY = inspectorColumnY
        } else {
            sideColumnY = (baseHudPadding + bottom).toInt()
        }
        inspectorFolderController.view.x
        // With the HUD closed, bottom restarts at 0, so only the elements placed after this point
        // count toward the hud height.
        if (!isHudVisible) {
            bottom = 0.0f
        }
        val timeIndicator = timeIndicatorController.view
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = this.isUiEnabled()
        timeIndicator.validate()
        timeIndicator.x = floor(hudPadding)
        // The time indicator is aligned with the inspector top. Its bottom plus padding moves the
        // main column (side column in right-to-left layouts).
        val timeIndicatorY = floor(baseHudPadding + y)
        timeIndicator.y = timeIndicatorY
        val timeIndicatorBottom = timeIndicatorY + timeIndicator.height
        if (rtl) {
            sideColumnY = (baseHudPadding + timeIndicatorBottom).toInt()
        } else {
            mainColumnY = (baseHudPadding + timeIndicatorBottom).toInt()
        }
        if (timeIndicatorBottom > bottom) {
            bottom = timeIndicatorBottom
        }
        timeIndicator.x
        timeIndicator.width
        // The banner starts right of the time indicator. With x 16, width 120 and padding 16 that
        // is 152. The banner takes the indicator's y and height.
        val f8 = timeIndicator.x + timeIndicator.width + hudPadding
        val f9 = timeIndicator.y
        val stageSplit = this.isStageSplit()
        val visible3 = !stageSplit
        val locationButton = weatherBanner
        if (locationButton != null) {
            locationButton.isVisible = visible3
            if (!stageSplit) {
                locationButton.isEnabled = this.isUiEnabled()
                locationButton.validate()
                locationButton.x = floor(f8)
                locationButton.y = f9
                timeIndicator.validate()
                locationButton.height = timeIndicator.height
                locationButton.setBaseline(f9)
                // max keeps the column cursor from moving up if the banner ends above it.
                val f12 = f9 + (locationButton.height + baseHudPadding)
                if (rtl) {
                    sideColumnY = max(sideColumnY, f12.toInt())
                } else {
                    mainColumnY = max(mainColumnY, f12.toInt())
                }
                locationButton.validate()
                locationButton.x
                locationButton.width
            }
        }
        val refreshSwitch = refreshSwitchController.view
        if (refreshSwitch.parent == null) {
            topBarContainer.addChild(refreshSwitch)
        }
        // Half the width; it is also used to center the alarm prompt.
        val f15 = w / 2.0f
        // In the first branch the two hudPadding terms cancel, giving (indicator x + indicator
        // width + inspector x) / 2. With 16, 120 and 0 that is 68.
        val g3 = if (y < (inspectorFolder.view.y + inspectorFolder.view.height + baseHudPadding)) {
            ((timeIndicatorController.view.x + timeIndicatorController.view.width + hudPadding + inspectorFolder.view.x) - hudPadding) / 2.0f
        } else {
            f15
        }
        refreshSwitchController.place(floor(g3), floor(y))
        actionsContainer.isEnabled = this.isUiEnabled()
        val stageSplit2 = this.isStageSplit()
        val visible4 = !stageSplit2
        // The overlay button is created lazily with createMenuButton(1) the first time the layout
        // is not split. Its visibility then follows non-split mode on every pass.
        var orCreateMoreButton = overlayButton
        if (!stageSplit2 && orCreateMoreButton == null) {
            this.overlayButton = createMenuButton(1)
            orCreateMoreButton = this.overlayButton ?: throw IllegalStateException("Required value was null.")
        }
        orCreateMoreButton?.isVisible = visible4
        val reportWeatherButton = reportWeatherButton
        // Buttons are added to actionsContainer only while they are visible and have no parent, so
        // the order of their first additions sets their order there.
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            actionsContainer.addChild(reportWeatherButton)
        }
        val z3 = !(this.isStageSplit() && isHudVisible)
        val fullScreenButton = fullScreenButton
        if (z3 && fullScreenButton == null) {
            this.fullScreenButton = WarningButton(rootView)
        }
        if (fullScreenButton != null) {
            val indexOf = actionsContainer.children.indexOf(this.reportWeatherButton)
            DisplayUtil.addOrRemoveChild(actionsContainer, fullScreenButton, z3, indexOf)
        }
        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }
        val landscapeButton = landscapeButton
        if (landscapeButton.isVisible && landscapeButton.parent == null) {
            actionsContainer.addChild(landscapeButton)
        }
        val landscapeActionGameButton = landscapeActionGameButton
        if (landscapeActionGameButton.parent == null) {
            actionsContainer.addChild(landscapeActionGameButton)
        }
        val actionsContainer = actionsContainer
        // The actions show only when the container has children, displayMode is 0, windowLevel is
        // not 2 and the HUD is open. They sit on the main column, or the side column in
        // right-to-left layouts.
        val visible5 = !this.actionsContainer.children.isEmpty() && displayMode == 0 && rootView.windowLevel != 2 && hud.isOpen
        actionsContainer.isVisible = visible5
        if (visible5) {
            actionsContainer.validate()
            actionsContainer.x = hudPadding
            actionsContainer.y = if (rtl) sideColumnY.toFloat() else mainColumnY.toFloat()
            val f16 = actionsContainer.y + actionsContainer.height + baseHudPadding
            if (rtl) {
                sideColumnY = f16.toInt()
            } else {
                mainColumnY = f16.toInt()
            }
            if (f16 > bottom) {
                bottom = f16
            }
        }
        val f19 = hudPadding
        val v2 = liveButtonController.getContainer()
        liveButtonController.getButton()
        if (v2.parent == null) {
            topBarContainer.addChild(v2)
        }
        v2.validate()
        // The live button's parent x is the right edge in right-to-left layouts and 0 otherwise.
        // Its y is the main column, and h12 becomes the y just below it.
        liveButtonController.setParentX(if (rtl) {
            width
        } else {
            0.0f
        })
        liveButtonController.updatePosition()
        v2.y = mainColumnY.toFloat()
        var h12 = (v2.y + (v2.height + baseHudPadding)).toInt()
        // The side column y raises bottom and is reused as the top of the left container and the
        // precipitation widget.
        val f20 = sideColumnY.toFloat()
        if (f20 > bottom) {
            bottom = f20
        }
        val v4 = leftContainer
        // The left container starts at the side column when the live button floats, otherwise just
        // below the live button.
        val f21 = if (liveButtonController.isFloating) f20 else h12.toFloat()
        if (!leftContainer.children.isEmpty()) {
            v4.validate()
            v4.x = if (rtl) {
                width - v4.width - hudPadding
            } else {
                f19
            }
            v4.y = f21
            v4.height
        }
        // The precipitation widget sits at the edge opposite the left container. In right-to-left
        // layouts its bottom moves h12, so later items in that column follow it.
        val precipitationView = precipitationChanceController.getContainer()
        if (precipitationView.isVisible) {
            precipitationView.isEnabled = this.isUiEnabled()
            if (precipitationView.parent == null) {
                this.topBarContainer.addChild(precipitationView)
            }
            precipitationView.validate()
            if (rtl) {
                precipitationView.x = hudPadding
            } else {
                precipitationView.x = width - hudPadding - precipitationView.width
            }
            precipitationView.y = f20
            val precipitationBottom = precipitationView.y + precipitationView.height + baseHudPadding
            if (rtl) {
                h12 = precipitationBottom.toInt()
            }
            if (precipitationBottom > bottom) {
                bottom = precipitationBottom
            }
        }
        // The warning expands only while the HUD is closed and an expansion is requested.
        // addOrRemoveChild with true always keeps it attached, and when visible it extends bottom.
        warningButton.setExpanded(!isHudVisible && warningButton.isExpandRequested())
        val v3 = warningButton
        val visible = v3.isVisible
        DisplayUtil.addOrRemoveChild(topBarContainer, v3, true)
        if (visible) {
            v3.validate()
            v3.x = width - v3.width - hudPadding
            v3.y = bottom
            v3.validate()
            bottom = v3.y + v3.height
        }
        val landscapeViewContainer = landscapeViewButtonsController.view
        if (landscapeViewButtonsController.isActive) {
            if (landscapeViewContainer.parent == null) {
                this.topBarContainer.addChild(landscapeViewContainer)
            }
            landscapeViewContainer.validate()
            // Shown x is the padding edge, or the right edge in right-to-left layouts. Hidden x is
            // just off screen: minus the width on the left, or the full width on the right.
            landscapeViewButtonsController.setShownX(
                (if (rtl) {
                    width - landscapeViewContainer.width - hudPadding
                } else {
                    f19
                }).toInt()
            )
            landscapeViewButtonsController.setHiddenX(
                (if (rtl) {
                    width
                } else {
                    -landscapeViewContainer.width
                }).toInt()
            )
            val buttonsY = h12.toFloat()
            landscapeViewContainer.y = buttonsY
            h12 = (buttonsY + landscapeViewContainer.height + baseHudPadding).toInt()
            val buttonsBottom = h12.toFloat()
            if (buttonsBottom > bottom) {
                bottom = buttonsBottom
            }
        }
        // The live button's final y drives both setLiveButtonTop and the info flow layout.
        val f27 = liveButtonController.getContainer().y
        setLiveButtonTop(f27)
        val infoFlowPanel = infoFlowController.getFlowContainer()
        if (infoFlowPanel.parent == null) {
            this.topBarContainer.addChild(infoFlowPanel)
        }
        infoFlowPanel.isVisible = isUiEnabled()
        infoFlowController.layoutChildren(f27)
        infoFlowController.getFlowContainer().height
        // yLayout starts at the inspector bottom, and the debug panel stacks beneath it when
        // visible.
        var yLayout = inspectorFolder.y + inspectorFolder.height
        val landscapeBox = debugPanelController.panel
        if (landscapeBox != null && landscapeBox.isVisible) {
            landscapeBox.x = 0f
            landscapeBox.y = yLayout
            landscapeBox.width = width
            yLayout += landscapeBox.height + baseHudPadding
        }

        val showMonitor = DebugOptions.isNanoMonitorVisible()
        val monitor = this.nanoMonitor

        if (showMonitor && monitor.parent == null) {
            this.addChild(monitor)
        }

        monitor.isVisible = showMonitor

        if (showMonitor) {
            monitor.validate()
            // The monitor sits at the lower of the column end and mid-height. With h12 400,
            // padding 16 and h 1000 its y is max(416, 500) = 500.
            yLayout = max(h12 + baseHudPadding, h / 2f)
            monitor.y = yLayout
        }

        // The hud keeps the full width, and its height is the lowest content point found above.
        this.hud.setSize(w, bottom)
        val state = this.getOverlay()
        val showCopyright = (
                manifest.toOverlayCopyrightBar
                        && (state == null || state is LandscapeActionsPanel)
                )

        // Whether the bar is shown at all is decided separately from showCopyright.
        this.copyrightBar.isVisible = (UiOptions.toShowCopyrightBar
                && !CoreOptions.hideCopyright()
                && !DebugFlags.isScreenshotMode
                && !DebugFlags.isPromoMode
                && this.displayMode == 0)
        this.copyrightBar.setGradientEnabled(true)

        val insetBottom = rootView.insets().bottom()

        val showInset = (insetBottom != 0 && displayMode == 0)

        DisplayUtil.addOrRemoveChild(this, this.bottomInsetBar, showInset)

        val insetHeight: Float

        if (showInset) {
            val alpha = if (showCopyright) this.copyrightBar.getBackgroundAlpha() else 1.0f

            val inset = this.bottomInsetBar
            inset.x = 0.0f
            insetHeight = insetBottom.toFloat()
            inset.y = h - insetHeight
            inset.setSize(width, insetHeight)
            inset.alpha = alpha
            inset.color = 0
        } else {
            insetHeight = 0.0f
        }
        val copyrightBar = copyrightBar
        val copyrightHeight: Float
        if (this.copyrightBar.isVisible) {
            copyrightHeight = 24 * dpiScale
            // The bar sits directly above the inset bar; with h 1000, height 48 and inset 40 its y
            // is 912.
            copyrightBar.height = DimensionUtils.toPixels(if (showCopyright) 60 * dpiScale else copyrightHeight).toFloat()
            if (copyrightBar.parent == null) {
                addChild(copyrightBar)
            }
            copyrightBar.isEnabled = isUiEnabled()
            copyrightBar.width = w
            copyrightBar.validate()
            copyrightBar.x = 0.0f
            copyrightBar.y = floor(h - copyrightBar.height - insetHeight)
        } else {
            copyrightHeight = 0.0f
        }
        // bottomInset combines the inset bar height with bottomMargin and is reused by the prompt,
        // event box, bottom container and landscape view.
        val bottomInset = insetHeight + bottomMargin()

        if (alarmPromptController.isInitialized) {
            val view = alarmPromptController.view
            if (view.isVisible) {
                if (view.parent == null) {
                    this.addChild(view)
                }
                if (view.isVisible) {
                    view.validate()
                    val x = floor(f15 - view.width / 2.0f)
                    // The prompt sits a quarter of the way into the free space between yLayout and
                    // the bottom inset, never above yLayout plus padding. With h 1000, bottomInset
                    // 40, yLayout 200 and height 160 it lands at 600 / 4 + 200 = 350.
                    val promptY = (h - bottomInset - yLayout - view.height) * 1 / 4.0f + yLayout
                    val minY = yLayout + baseHudPadding
                    val top = if (promptY <= minY) minY else promptY
                    view.x = x
                    view.y = floor(top)
                }
            } else {
                view.parent?.removeChild(view)
            }
        }
        val showBadges = CoreOptions.eventBadge().isEnabled && this.appWindow.viewMode == AppWindow.ViewMode.REGULAR
        val eventBox = eventBox
        if (showBadges && eventBox.parent == null) {
            addChild(eventBox)
            this.eventBox.start()
        }
        eventBox.isVisible = showBadges

        if (showBadges) {
            eventBox.validate()
            eventBox.y = 0 + this.height - bottomInset - copyrightHeight - eventBox.height
        }
        val bottomContainer = bottomContainer

        val bottomY = 0 + h - bottomInset

        // The bottom container spans the width minus padding on both sides and ends one padding
        // above the bottom inset.
        if (!this.bottomContainer.children.isEmpty()) {
            bottomContainer.validate()
            bottomContainer.y = bottomY - (bottomContainer.height + baseHudPadding)
            bottomContainer.x = hudPadding
            bottomContainer.width = w - hudPadding * 2f
        }

        val landscapeView = landscapeView
        val context = landscapeView.context

        // The side width is 219 density units; with scale 2 it is 438.
        val cWidth = 219 * dpiScale
        context.setSideWidth(cWidth)
        context.setSideWidthPx(cWidth.toInt())

        // The bottom inset is excluded from the view height only in displayMode 0.
        val u6 = if (displayMode == 0) h - bottomInset else h
        val bottomLimit = (h - bottomInset).toInt()

        var bannerHeight = appWindow.bottomBarHeight.toInt()

        val transform = getLandscape().landscapeView.getUserTransform()

        // Under a user transform, the banner height shrinks by the manifest overlap, which is
        // scaled by pixelScale and the transform scale, and never goes below 0. With a bar of 100
        // and an overlap of 30 × 1 × 2 it becomes 40.
        if (transform != null) {
            val orientationInfo = getLandscape().requireInfo().manifest.getOrientationInfo(2)

            if (orientationInfo != null) {
                val overlap = orientationInfo.bottomBannerMaxHeightOverlap * getLandscape().landscapeView.pixelScale * transform.scale
                bannerHeight = max(0, appWindow.bottomBarHeight.toInt() - overlap.toInt())
            }
        }

        val viewHeight = u6 - bannerHeight
        landscapeView.setBottomLimit(bottomLimit - bannerHeight)
        landscapeView.setBounds(0.0f, 0.0f, w, if (!showCopyright) viewHeight else h)
        landscapeView.clipRect = Rect2(0.0f, 0.0f, landscapeView.width, landscapeView.height)
    }
}
