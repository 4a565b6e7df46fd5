/*
 * Lays out the phone HUD. createControllers builds the widgets once and wires their listeners, and
 * doBeforeChildrenDispose undoes that wiring. Each updateLayout pass stacks the widgets from top
 * to bottom. It uses a y cursor for the header rows and then two column cursors, momentBottom and
 * maxBottom, which trade roles in right-to-left locales. After that it sizes the HUD, the bottom
 * bars, the snooze panel, the event box, the landscape mask and the shade, building up
 * bottomOffset along the way. An options listener is attached by a main-thread post after
 * createControllers and detached the same way on dispose; each options change recomputes
 * debugEnabled and the HUD's debug mode.
 */
package app.screen2

import color.ColorTransformUtils
import device.Device
import app.momentview.InspectorFolder
import geometry.Point2
import geometry.Rect2
import app.header.ScreenHeader
import app.indicators.TemperatureIndicator
import i18n.Localizer
import app.football.LandscapeActionsPanel
import app.thread.Clock
import debug.DebugFlags
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SegmentShape
import rs.lib.mp.pixi.DisplayUtil
import alarm.SnoozeDismissPanel
import state.LayoutDebug
import app.hud.DeviceType
import app.screen.BaseScreen
import weather.WeatherInfo
import yo.core.options.CoreOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * Phone variant of LandscapeHudView. createControllers must run before updateLayout, because the
 * layout reads controllers and trialController() that only exist after it.
 */
class AppPhoneScreen(view: BaseScreen) : LandscapeHudView(view) {
    /**
     * One instance is kept so the exact object added to YoModel.options.onChange can later be
     * removed from it.
     */
    private val optionsListener = OptionsListener()
    /**
     * Starts true until scheduleRefresh recomputes it from the debug flags; updateHudVisibility
     * reads it.
     */
    private var debugEnabled = true
    /**
     * Assigned only inside layoutInspectorLines on its first run, so it must not be read before
     * LayoutDebug has been enabled for a layout pass.
     */
    private lateinit var lineLandscapeUndisclosedTop: SegmentShape
    private lateinit var linePerfectSkyHeight: SegmentShape
    private lateinit var lineInspectorBottom: SegmentShape
    private var bottomOffset = 0f
    /**
     * The initial container never gets a parent, so a null parent marks that the debug lines have
     * not been created yet.
     */
    private var lineGroup = DisplayObjectContainer()

    override fun doBeforeChildrenDispose() {
        // Tears down only when isInitialized() is true, so a screen whose controllers were never
        // created skips this block.
        if (isInitialized()) {
            header.dispose()

            forecastPanelController.dispose()

            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            actionsController().dispose()

            alarmPromptController.dispose()
            // Detaches onChildResize before disposing, mirroring the add in createControllers.
            precipitationChanceController.getContainer().sizeSignal.remove(onChildResize)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.dispose()
            sideColumn().sizeSignal.remove(onChildResize)
            columnEndItem().dispose()
            columnItem().dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()

            // The warning button is created lazily by updateLayout, so it may be absent. Its click
            // listener is added only when it was interactive at creation, hence the has() check
            // before removal.
            val forecastButton = weatherWarning()
            if (forecastButton != null) {
                if (forecastButton.onClick.has(weatherWarningListener())) {
                    forecastButton.onClick.remove(weatherWarningListener())
                }
                forecastButton.dispose()
            }

            // Detach is posted to the main thread like the attach in createControllers, so a
            // dispose right after creation still runs after the attach post.
            Clock.mainThread.post {
                detachOptionsListener(this)
            }

            // overlayButton only exists after a landscape layout pass; it is cleared so nothing
            // keeps the disposed button.
            val inspectorFolderButton = overlayButton

            if (inspectorFolderButton != null) {
                inspectorFolderButton.onClick.remove(onMenuButtonClick)
                overlayButton = null
            }

            // Removes the listener added to the warning button in createControllers.
            fullScreenAlertButton.onVisibleChange.remove(warningVisibilityListener())
        }

        // The superclass runs only after this screen has released its own controllers and
        // listeners.
        super.doBeforeChildrenDispose()
    }

    override fun createControllers() {
        header = ScreenHeader(this)
        // The header's menu button opens the overflow menu, as the landscape-orientation one does.
        header.secondaryButton.onClick.add(onMenuButtonClick)

        val view = this

        // Shown by updateLayout only in landscape with a nonzero top inset, filling the inset
        // height.
        topBar = TopBarView()

        // Black strip over the system bottom inset; updateLayout adds or removes it on each pass.
        val bottomBar = ColorQuad()
        bottomBar.name = "bottomBar"
        bottomInsetBar = bottomBar

        // The forecast panel view receives the time bar's view before both are added to content.
        forecastPanelController = LicenseCountdownController(rootView)
        timeBarController = LandscapeInfoController(rootView)
        timeIndicatorController = HudButtonController(view)

        val momentModel = rootView.clientController.mainMomentModel

        // The weather icon and temperature read the same main moment model and are both handed to
        // the inspector folder.
        val weatherIcon = WeatherInfo(momentModel)
        val temperature = TemperatureIndicator(rootView, momentModel)
        val inspectorFolder = InspectorFolder(view, weatherIcon, temperature)
        inspectorFolderController = inspectorFolder
        infoFlowController = InfoFlowLayout(view)
        liveButtonController = LiveButtonPresenter(view)
        precipitationChanceController = PrecipitationChanceWidget(view)
        // A resize of this container triggers onChildResize; doBeforeChildrenDispose removes the
        // hook.
        precipitationChanceController.getContainer().sizeSignal.add(onChildResize)
        // Stored in trialPanel; trialController() fails if this call has not happened.
        setTrialController(TrialPanelController(view))
        alarmPromptController = SnoozeDismissPanel((view))
        // updateLayout positions the alarm panel only once it reports isInitialized.
        host.HostApp.instance.alarmController.attach(alarmPromptController)
        timeBarContainer = DisplayObjectContainer()

        // Child order in the HUD: back layer first, then header, then content, so later entries
        // draw on top.
        hud.addChild(this.backLayer())
        hud.addChild(header)
        hud.addChild(this.content())
        forecastPanelController.getOrCreateView().setTimeBar(timeBarController.getOrCreateView())
        view.content().addChild(forecastPanelController.view)
        view.content().addChild(timeBarController.view)
        val landscapeInfoIndicator = timeIndicatorController.getOrCreateView()
        view.content().addChild(landscapeInfoIndicator)

        landscapeViewButtonsController = LandscapeViewButtonsController(this)
        reportWeatherButton = ReportWeatherButton(rootView)
        radarButton = RadarButton(rootView)

        view.content().addChild(sideColumn())
        sideColumn().sizeSignal.add(onChildResize)

        // Starts hidden and with setHideOnUnknown(true); its visibility changes go to
        // warningVisibilityListener.
        val warningButton = WarningButton(rootView)
        warningButton.isVisible = false
        warningButton.setHideOnUnknown(true)
        warningButton.onVisibleChange.add(warningVisibilityListener())
        fullScreenAlertButton = warningButton

        landscapeActionGameButton = LandscapeActionsButton(rootView)

        this.addChild(leftContainer)
        this.addChild(bottomContainer)

        // The forecast panel view is registered as an input blocker.
        view.inputController.blockers.add(forecastPanelController.view)

        // The HUD open state is seeded from the saved UI options.
        hud.isOpen = UiOptions.hud.isVisible

        // Posted so the attach runs after this call returns; attachOptionsListener returns early
        // if the screen was disposed in between.
        Clock.mainThread.post {
            attachOptionsListener(this)
        }
    }

    // Debug guide lines for tuning the phone layout
    private fun layoutInspectorLines() {
        // The local lineGroup shadows the field until it is stored at the end, so the three lines
        // are created once and later calls only move them.
        if (lineGroup.parent == null) {
            val lineGroup = DisplayObjectContainer()
            addChild(lineGroup)
            val lineInspectorBottom = SegmentShape()
            lineGroup.addChild(lineInspectorBottom)
            this.lineInspectorBottom = lineInspectorBottom

            val lineLandscapeUndisclosedTop = SegmentShape()
            lineGroup.addChild(lineLandscapeUndisclosedTop)
            this.lineLandscapeUndisclosedTop = lineLandscapeUndisclosedTop

            val linePerfectSkyHeight = SegmentShape()
            lineGroup.addChild(linePerfectSkyHeight)
            this.linePerfectSkyHeight = linePerfectSkyHeight

            this.lineGroup = lineGroup
        }

        // Offsets are in dp and are multiplied by the UI scale to get pixels.
        val dpiScale = uiManager.scale
        val thickness = 4f
        lineInspectorBottom.thickness = thickness
        lineInspectorBottom.color = 0xffaaaa
        // Example: a top inset of 72 and scale 3 give 72 + 287 × 3 = 933.
        val yInspectorBottom = rootView.insets().top() + 287 * dpiScale
        lineInspectorBottom.start = Point2(0f, yInspectorBottom)
        lineInspectorBottom.end = Point2(width, yInspectorBottom)

        lineLandscapeUndisclosedTop.thickness = thickness
        lineLandscapeUndisclosedTop.color = 0xaaffaa
        // Example: height 2340, bottomOffset 100 and width 1080 give 2340 − 100 − 491.76 ≈
        // 1748.24.
        val yChimneyTop = height - bottomOffset - width * 0.45533153f
        lineLandscapeUndisclosedTop.start = Point2(0f, yChimneyTop)
        lineLandscapeUndisclosedTop.end = Point2(width, yChimneyTop)

        val skyHeight = Device.screenHeight() * 0.35f
        linePerfectSkyHeight.thickness = thickness
        linePerfectSkyHeight.color = 0xa000ff
        linePerfectSkyHeight.start = Point2(100f, yChimneyTop)
        linePerfectSkyHeight.end = Point2(100f, yChimneyTop - skyHeight)

        // The gap is divided back by the scale so the log reports it in dp.
        val skyGapDp = (yChimneyTop - yInspectorBottom) / dpiScale
        p("PhoneScreen skyGapDp=${skyGapDp}, yChimneyTop=$yChimneyTop, yInspectorBottom=$yInspectorBottom, dpiScale=$dpiScale, height=${height}, width=${width}, insetsBottom=${hostView().insetsBottom()}")
    }

    override fun updateLayout() {
        // The superclass layout runs first; this pass then overrides the positions of the screen's
        // own widgets.
        super.updateLayout()
        if (LayoutDebug.isEnabled()) {
            layoutInspectorLines()
        }

        // Reapplies the HUD debug mode before reading hud.isOpen.
        this.updateHudVisibility()
        val isRtl = Localizer.isRtl
        val stage = rootView.stage2
        val indicators = rootView.clientController
        val hudVisible = hud.isOpen
        val layoutRegistry = uiManager
        val densityScale = layoutRegistry.scale
        val manifest = getLandscape().requireInfo().manifest
        val w = width
        val h = height
        // A NaN or zero size logs a severe message and leaves every widget where the last pass put
        // it.
        if (w.isNaN() || h.isNaN() || w == 0f || h == 0f) {
            severe("AppPhoneScreen.doLayout(), width=$w, height=$h")
            return
        }
        val topPadding = rootView.insets().top().toFloat()
        if (overlay().parent != null) {
            this.overlay().setSize(this.width, this.height)
        }
        // Running top-down cursor for the full-width rows: top bar, header, forecast and time bar.
        var y = 0f

        val landscapeLabel = topBar
        // The top bar covers the status inset only in landscape; in portrait the header absorbs
        // the inset through setTopPadding.
        val showLandscapeLabel = !stage.isPortrait() && topPadding != 0f
        DisplayUtil.addOrRemoveChild(hud, landscapeLabel, showLandscapeLabel)
        if (showLandscapeLabel) {
            landscapeLabel.x = 0f
            landscapeLabel.y = 0f
            landscapeLabel.setSize(this.width, topPadding)
            y = topPadding
        }

        val header = header
        header.setTopPadding(topPadding)
        // Header height is the top inset plus 56 dp, floored. Example: inset 72 and scale 3 give
        // 240.
        val showHeader = stage.isPortrait() && this.displayMode != 2
        header.isVisible = showHeader
        if (showHeader) {
            header.x = 0f
            header.y = floor(y)
            header.setSize(w, floor(topPadding + 56 * densityScale))
            y += header.height
        }

        // Width is set before validate() so the measured height is final when the cursor advances.
        val showForecast = this.displayMode != 2
        val weatherForecast = forecastPanelController.view
        weatherForecast.isVisible = showForecast
        if (showForecast) {
            weatherForecast.isEnabled = this.isUiEnabled()
            forecastPanelController.view.setCompactMode(stage.isPortrait())
            weatherForecast.width = w
            weatherForecast.validate()
            weatherForecast.x = 0f
            weatherForecast.y = floor(y)
            y += weatherForecast.height
        }

        // The time bar shows only in portrait outside display mode 2, below the forecast.
        val showTimeBar = stage.isPortrait() && this.displayMode != 2
        val timeBar = timeBarController.view
        timeBar.isVisible = showTimeBar
        if (showTimeBar) {
            timeBar.isEnabled = this.isUiEnabled()
            timeBar.width = w
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(y)
            y += timeBar.height
        }

        // In display mode 2 the content starts at h − w, leaving a bottom square as tall as the
        // width (2340 − 1080 = 1260). Otherwise it starts under the rows above.
        var contentY: Float = if (this.displayMode == 2) h - w else y
        val momentTop = contentY.toInt()
        var momentBottom = (this.gap + contentY).toInt()
        val momentView = inspectorFolderController
        // The moment view is inserted into content once, at the index the back layer has in the
        // HUD.
        if (momentView.parent == null) {
            val index = hud.children.indexOf(this.backLayer())
            DisplayUtil.addOrRemoveChild(this.content(), momentView, true, index)
        }

        if (this.resetPending) {
            momentView.reset()
        }
        momentView.isVisible = true
        momentView.isEnabled = this.isUiEnabled()
        // The moment view takes input when the HUD is closed or in portrait, and never in display
        // mode 2 or while disabled.
        var interactive = !hudVisible || stage.isPortrait()

        if (this.displayMode == 2) {
            interactive = false
        }

        if (!momentView.isEnabled) {
            interactive = false
        }

        momentView.isInteractive = interactive

        val momentViewLandscape = momentView.getFullView()
        momentViewLandscape.setTitleVisible(this.displayMode != 2)
        momentViewLandscape.invalidate()

        // The mini view expands only in portrait with the HUD open in display mode 0.
        var expand = stage.isPortrait() && hudVisible && this.displayMode == 0

        val header1 = inspectorFolderController.getMiniView()
        header1.expanded = expand
        header1.validate()

        // Width and padding are set before validate() so the height used for momentBottomY is
        // measured at this width.
        momentView.width = w
        momentView.setPadding(this.padding.toInt())
        momentView.validate()
        momentView.x = 0f
        momentView.y = this.gap + contentY
        val momentBottomY = momentView.y + momentView.height
        // With the full view active, both the column cursor and contentY drop below the moment
        // view.
        if (momentView.isFullViewActive()) {
            momentBottom = (this.gap + momentBottomY).toInt()
            contentY = momentBottomY
        }

        // The debug HUD shift pushes the top content down by 150 dp in portrait or 120 dp in
        // landscape.
        val shiftedTop = if (DebugFlags.hudShift) {
            momentTop + ((if (stage.isPortrait()) 150 else 120) * densityScale).toInt()
        } else {
            momentTop
        }

        // The height is measured from below the top inset.
        hud.setTopContentHeight(shiftedTop - topPadding)

        var forecastBottom = momentBottomY.toInt()
        var infoBottom = forecastBottom.toFloat()
        var maxBottom: Int
        // The two column cursors swap roles by direction. Example: gap 10, contentY 300 and moment
        // height 200 give momentView.y 310 and bottom 510. Left to right, momentBottom is 310 and
        // maxBottom 520; right to left, maxBottom is 310 and momentBottom 520.
        if (isRtl) {
            val extendedBottom = max(momentBottom, (momentBottomY + this.gap).toInt())
            maxBottom = momentBottom
            momentBottom = extendedBottom
        } else {
            maxBottom = (momentBottomY + this.gap).toInt()
        }

        val info = timeIndicatorController.view
        info.isVisible = true
        info.isEnabled = this.isUiEnabled()
        info.validate()
        var infoX = this.padding
        val infoY: Float
        // Info sits on the cursor still at the top of the content, which is momentBottom left to
        // right and maxBottom right to left. With the full view active it goes under the header
        // rows instead.
        if (!momentView.isFullViewActive()) {
            infoY = if (isRtl) maxBottom.toFloat() else momentBottom.toFloat()
            forecastBottom = (info.height + infoY).toInt()
            val bottomEdge = forecastBottom.toFloat()
            if (bottomEdge > infoBottom) {
                infoBottom = bottomEdge
            }
        } else {
            infoY = this.gap + y
        }

        // With the HUD open over the full view, info is parked off the left edge by its width plus
        // 30 dp. Otherwise the cursor info used moves below it.
        if (hudVisible && momentView.isFullViewActive()) {
            infoX = -info.width - 30 * densityScale
        } else if (isRtl) {
            maxBottom = max(maxBottom, (forecastBottom + this.gap).toInt())
        } else {
            momentBottom = (forecastBottom + this.gap).toInt()
        }

        // Coordinates are truncated to whole pixels.
        info.x = infoX.toInt().toFloat()
        info.y = infoY.toInt().toFloat()
        timeIndicatorController.refresh()

        // The warning button is shown in display mode 2 or landscape and is created on the first
        // pass that needs it. Its click listener depends on the display mode at creation only.
        val showWarning = this.displayMode == 2 || !stage.isPortrait()
        if (showWarning && this.weatherWarning() == null) {
            val warning = WarningButton(rootView)
            warning.setMinSize(20 * densityScale)
            warning.isInteractive = this.displayMode == 0

            if (warning.isInteractive) {
                warning.onClick.add(this.weatherWarningListener())
            }

            this.content().addChild(warning)
            this.setWeatherWarning(warning)
        }

        // The warning sits to the right of info on the same row. In display mode 2 it moves to the
        // left padding under forecastBottom.
        var wayX = info.x + info.width + this.padding
        var wayY = info.y
        if (this.displayMode == 2) {
            wayX = this.padding
            wayY = forecastBottom + this.gap
        }

        // Lowest HUD edge so far. Each stacked widget below can only push it further down.
        var hudBottom = infoBottom

        val weatherWarning = this.weatherWarning()
        if (weatherWarning != null) {
            weatherWarning.isVisible = showWarning
            if (showWarning) {
                weatherWarning.isEnabled = this.isUiEnabled()

                val weatherWarningButton = this.weatherWarning() ?: error("Required value was null.")

                // The warning matches the info height, or uses a fixed 38 dp in display mode 2.
                var weatherWarningButtonHeight = info.height
                if (this.displayMode == 2) {
                    val squarePhotoHeight = 38 * densityScale
                    weatherWarningButtonHeight = squarePhotoHeight
                }

                weatherWarning.height = weatherWarningButtonHeight

                val weatherWarningLayoutButton = weatherWarningButton
                val weatherWarningButtonLayout =
                    layoutRegistry.buttonSkins() ?: error("Required value was null.")
                var nextLeftButton = weatherWarningButtonLayout.defaultSkin()
                val needSquarePhoto = !stage.isPortrait() || this.displayMode == 2
                // The square skin is used in landscape or display mode 2. refresh() runs only when
                // the skin actually changes.
                if (needSquarePhoto) {
                    nextLeftButton = weatherWarningButtonLayout.squareSkin()
                }

                if (weatherWarningLayoutButton.defaultSkin != nextLeftButton) {
                    weatherWarningLayoutButton.defaultSkin = nextLeftButton
                    weatherWarningButton.refresh()
                }

                weatherWarning.validate()
                weatherWarning.x = floor(wayX)
                weatherWarning.y = wayY
                weatherWarningButton.setAnchorY(wayY)
                // The warning advances the same column cursor that info used.
                val warningBottom = wayY + (weatherWarning.height + this.gap)
                if (isRtl) {
                    maxBottom = max(maxBottom, warningBottom.toInt())
                } else {
                    momentBottom = max(momentBottom, warningBottom.toInt())
                }

                hudBottom = if (warningBottom > infoBottom) warningBottom else infoBottom
                weatherWarning.refresh()
            }
        }

        // The alert button is enabled only with the HUD closed and an alert report present. It
        // always stays in content, but is placed and advances maxBottom only while visible.
        fullScreenAlertButton.setButtonEnabled(!hudVisible && fullScreenAlertButton.alertReport != null)
        val reportButton = fullScreenAlertButton
        val showReport = reportButton.isVisible
        DisplayUtil.addOrRemoveChild(this.content(), reportButton, true)
        if (showReport) {
            reportButton.refresh()

            reportButton.x = width - reportButton.width - this.padding
            reportButton.y = maxBottom.toFloat()
            maxBottom = (reportButton.y + reportButton.height + this.gap).toInt()
        }

        val radar = refreshSwitchController.view
        if (radar.parent == null) {
            this.content().addChild(radar)
        }
        // The refresh switch is centered horizontally at contentY.
        refreshSwitchController.place((w / 2).toInt().toFloat(), contentY.toFloat())

        // The forecast sheet appears in display mode 2 when the moment is not live, is created
        // once, and stacks below hudBottom.
        val showForecastButton = this.displayMode == 2 && !indicators.mainMomentModel.moment.isLive()
        if (showForecastButton && hudSheet == null) {
            val forecast = WeatherForecastButtonPanel()
            this.content().addChild(forecast)
            hudSheet = forecast
        }

        val forecast = hudSheet
        if (forecast != null) {
            forecast.isVisible = showForecastButton
            if (showForecastButton) {
                val x = this.padding
                val yf = floor(hudBottom + this.gap)
                forecast.validate()
                forecast.x = floor(x)
                forecast.y = yf
                hudBottom = yf + forecast.height
                forecast.refresh()
            }
        }

        val x = this.padding
        // The live button container is added once and placed on momentBottom. Its x comes from
        // setParentX and updatePosition, using the right edge in right-to-left locales.
        val snoozeDismissButton = liveButtonController.getContainer()
        liveButtonController.getButton()
        if (snoozeDismissButton.parent == null) {
            this.content().addChild(snoozeDismissButton)
        }
        snoozeDismissButton.validate()
        liveButtonController.setParentX(if (isRtl) this.width else 0f)
        liveButtonController.updatePosition()
        val alertY = momentBottom.toFloat()
        snoozeDismissButton.y = alertY.toInt().toFloat()
        // alertBottom is the live button's bottom plus gap, truncated. It is the top for
        // leftContainer.
        val alertBottom = (alertY + (snoozeDismissButton.height + this.gap)).toInt().toFloat()
        if (alertBottom > hudBottom) {
            hudBottom = alertBottom
        }

        val welcomeButton = leftContainer
        liveButtonController.forceRefresh()
        val columnBottom: Float
        // leftContainer is placed only when it has children; columnBottom becomes the landscape
        // HUD bottom.
        if (!leftContainer.children.isEmpty()) {
            welcomeButton.validate()
            welcomeButton.x = if (isRtl) width - welcomeButton.width - this.padding else x
            welcomeButton.y = alertBottom
            columnBottom = welcomeButton.height + this.gap + alertBottom
        } else {
            columnBottom = alertBottom
        }

        this.sideColumn().isEnabled = this.isUiEnabled()
        // The test button joins the side column in rd builds outside screenshot mode.
        if (MpLogger.rd && !DebugFlags.isScreenshotMode) {
            val debugPanel = testButton
            if (debugPanel.parent == null) {
                this.sideColumn().addChild(debugPanel)
            }
        }

        // The column warning button is created on the first landscape pass and inserted in that
        // same pass. It goes just before the
        // column end item.
        var montageWarningButton = fullScreenButton
        // Removed again in portrait through addOrRemoveChild with false, while staying created.
        val useMontageWarning = !stage.isPortrait()
        if (useMontageWarning && montageWarningButton == null) {
            montageWarningButton = WarningButton(rootView)
            fullScreenButton = montageWarningButton
        }

        if (montageWarningButton != null) {
            val index = this.sideColumn().children.indexOf(this.columnEndItem())
            DisplayUtil.addOrRemoveChild(this.sideColumn(), montageWarningButton, useMontageWarning, index)
        }

        // The column item and end item are appended once; the report and radar buttons are
        // appended only while visible and are not removed here.
        val columnItem = columnItem()
        if (columnItem.parent == null) {
            this.sideColumn().addChild(columnItem)
        }

        val columnEndItem = columnEndItem()
        if (columnEndItem.parent == null) {
            this.sideColumn().addChild(columnEndItem)
        }

        val reportWeatherButton = reportWeatherButton
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            this.sideColumn().addChild(reportWeatherButton)
        }

        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            this.sideColumn().addChild(radarButton)
        }

        // The overlay menu button is created on the first landscape pass and hidden in portrait.
        val useMicroWidget = stage.isPortrait()
        val useActionInfo = !useMicroWidget
        var actionInfo = overlayButton

        if (!useMicroWidget && actionInfo == null) {
            overlayButton = createMenuButton(2)
            actionInfo = overlayButton ?: error("Required value was null.")
        }

        if (actionInfo != null) {
            actionInfo.isVisible = useActionInfo
        }

        val hudRoot = this.sideColumn()
        // The column shows only when it has children, the display mode is 0 and the window level
        // is not 2, and when screenshot or demo mode is on only while the drawer is closed.
        val hudEnabled = !this.sideColumn()
            .children
            .isEmpty() && this.displayMode == 0 &&
                rootView.windowLevel != 2 && (!DebugFlags.isScreenshotMode && !DebugFlags.demoMode || !this.hostView().drawer()
            .isOpen())

        hudRoot.isVisible = hudEnabled
        if (hudEnabled) {
            hudRoot.validate()
            hudRoot.x = if (isRtl) this.padding else width - hudRoot.width - this.padding
            val columnY = maxBottom.toFloat()
            hudRoot.y = columnY
            // The column is positioned whenever it is shown, but it advances maxBottom and
            // hudBottom only while the HUD is open.
            if (hud.isOpen) {
                maxBottom = (columnY + hudRoot.height + this.gap).toInt()
                val bottom = maxBottom.toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            }
        }

        // A visible trial view spans the full width at maxBottom and pushes the right column down.
        val trialKitView = trialController().view()
        if (trialKitView != null && trialKitView.isVisible) {
            trialKitView.x = 0f
            trialKitView.y = maxBottom.toFloat()
            trialKitView.width = this.width
            maxBottom += (trialKitView.height + this.gap).toInt()
            val bottom = maxBottom.toFloat()
            if (bottom > hudBottom) {
                hudBottom = bottom
            }
        }

        val bottomInfo = precipitationChanceController.getContainer()
        if (bottomInfo.isVisible) {
            bottomInfo.isEnabled = this.isUiEnabled()
            if (bottomInfo.parent == null) {
                this.content().addChild(bottomInfo)
            }
            bottomInfo.validate()
            // Right-aligned normally and at the left padding in right-to-left locales, truncated
            // to whole pixels.
            bottomInfo.x = if (isRtl) x.toInt().toFloat() else (this.width - bottomInfo.width - this.padding).toInt().toFloat()
            val infoTop = maxBottom.toFloat()
            bottomInfo.y = infoTop
            maxBottom = (infoTop + bottomInfo.height + this.gap).toInt()
            val bottom = maxBottom.toFloat()
            if (bottom > hudBottom) {
                hudBottom = bottom
            }
        }

        val chickenScript = landscapeViewButtonsController.view
        // These buttons get a shown x and a hidden x off screen (to the right, or left by their
        // width in right-to-left locales). They raise hudBottom but do not advance maxBottom.
        val showChickenScript = landscapeViewButtonsController.isActive
        if (showChickenScript) {
            if (chickenScript.parent == null) {
                this.content().addChild(chickenScript)
            }
            chickenScript.validate()
            landscapeViewButtonsController.setShownX((if (!isRtl) this.width - chickenScript.width - this.padding else x).toInt())
            landscapeViewButtonsController.setHiddenX((if (isRtl) -chickenScript.width else this.width).toInt())
            val scriptTop = maxBottom.toFloat()
            chickenScript.y = scriptTop
            val scriptBottom = (scriptTop + chickenScript.height + this.gap).toInt().toFloat()
            if (scriptBottom > hudBottom) {
                hudBottom = scriptBottom
            }
        }

        // Landscape uses the left stack's columnBottom; portrait uses the accumulated hudBottom.
        if (!stage.isPortrait()) {
            this.setHudBottom(columnBottom)
        }

        if (stage.isPortrait()) {
            this.setHudBottom(hudBottom)
        }

        val actionsY = actionsTop()
        val actionsPanel = actionsController().view()
        if (actionsPanel.parent == null) {
            this.content().addChild(actionsPanel)
        }

        // The actions panel is always in content but visible only while the UI is enabled.
        actionsPanel.isVisible = this.isUiEnabled()
        actionsController().place(actionsY)
        var actionsBottom = actionsY + actionsController().view().height

        val showMonitor = DebugOptions.isNanoMonitorVisible()
        val monitor = nanoMonitor
        if (showMonitor && monitor.parent == null) {
            this.addChild(monitor)
        }

        monitor.isVisible = showMonitor
        if (showMonitor) {
            monitor.validate()
            // The nano monitor sits at the lower of alertBottom + gap and mid-height. Example: 800
            // + 10 against 2340 / 2 gives 1170.
            actionsBottom = max(alertBottom + this.gap, h / 2f)
            monitor.y = actionsBottom
        }

        hud.setSize(this.width, hudBottom)

        val currentPanel = hostView().panelHost().currentPanel()
        val isViewPort =
            manifest.toOverlayCopyrightBar && (currentPanel == null || currentPanel is LandscapeActionsPanel)
        val isCopyrightBarVisible = stage.isPortrait() && UiOptions.toShowCopyrightBar && !CoreOptions.hideCopyright() &&
                !DebugFlags.isScreenshotMode && !DebugFlags.demoMode && this.displayMode == 0
        copyrightBar.isVisible = isCopyrightBarVisible
        copyrightBar.setGradientEnabled(isViewPort)

        val bottomInset = rootView.insets().bottom()
        // Reset before rebuilding, so values from the previous pass do not accumulate.
        bottomOffset = 0f
        if (this.displayMode == 0) {
            bottomOffset += bottomInset.toFloat()
        }

        var isTitleFooterVisible = bottomInset != 0 && this.displayMode == 0
        if (rootView.screenLayout == DeviceType.PHONE && !stage.isPortrait()) {
            isTitleFooterVisible = false
        }
        val bottomBanner = bottomInsetBar
        DisplayUtil.addOrRemoveChild(this, bottomBanner, isTitleFooterVisible)
        if (isTitleFooterVisible) {
            val alpha = if (isViewPort) copyrightBar.getBackgroundAlpha() else 1f
            bottomBanner.x = 0f
            bottomBanner.y = h - bottomInset
            bottomBanner.setSize(this.width, bottomInset.toFloat())
            bottomBanner.alpha = alpha
            bottomBanner.color = 0
        }

        bottomOffset += bottomMargin().toFloat()
        if (stage.isPortrait()) {
            bottomOffset += hostView().bottomBannerHeight().toFloat()
        }

        val bar = copyrightBar
        if (bar.isVisible) {
            val analyticsBarHeight = 20 * densityScale
            // The bar is 60 dp tall in overlay mode and 20 dp otherwise, but bottomOffset grows by
            // 20 dp in both cases. Example at scale 3: 180 or 60 px tall, 60 px reserved.
            bar.height = if (isViewPort) 60 * densityScale else analyticsBarHeight
            if (bar.parent == null) {
                this.addChild(bar)
            }
            bar.isEnabled = this.isUiEnabled()
            bar.width = w
            bar.validate()
            bar.x = 0f
            bar.y = floor(h - bar.height - bottomOffset)
            bottomOffset += analyticsBarHeight
        }

        if (alarmPromptController.isInitialized) {
            val snoozeButton = alarmPromptController.view
            if (snoozeButton.isVisible) {
                if (snoozeButton.parent == null) {
                    this.addChild(snoozeButton)
                }

                if (snoozeButton.isVisible) {
                    snoozeButton.validate()
                    val snoozeX = (w / 2 - snoozeButton.width / 2f).toInt().toFloat()
                    val snoozeMinY = actionsBottom + this.gap
                    // The snooze panel goes a quarter of the way into the free space below
                    // actionsBottom, with actionsBottom + gap as a minimum. Example: (2340 − 200 −
                    // 1000 − 240) / 4 + 1000 = 1225.
                    var snoozeY = (h - bottomOffset - actionsBottom - snoozeButton.height) * 1 / 4f + actionsBottom
                    if (snoozeY <= snoozeMinY) {
                        snoozeY = snoozeMinY
                    }
                    snoozeButton.x = snoozeX
                    snoozeButton.y = snoozeY.toInt().toFloat()
                }
            } else {
                // A hidden snooze panel is removed from whatever parent holds it.
                val parent = snoozeButton.parent
                parent?.removeChild(snoozeButton)
            }
        }

        // Bottom of the usable area above the reserved strip.
        var maxWorldY = h
        maxWorldY -= bottomOffset

        // The event box is hidden on large screens in landscape, when the event badge is off, or
        // while the UI is disabled. start() runs each time it is re-added.
        val showInfoVc = !(Device.isLargeScreen() && !stage.isPortrait() || !CoreOptions.eventBadge().isEnabled || !this.isUiEnabled())
        val infoVcRoot = eventBox
        if (showInfoVc && infoVcRoot.parent == null) {
            this.addChild(infoVcRoot)
            eventBox.start()
        }
        infoVcRoot.isVisible = showInfoVc
        if (showInfoVc) {
            infoVcRoot.validate()
            infoVcRoot.y = maxWorldY - infoVcRoot.height
        }

        // bottomContainer sits a gap above the reserved strip, full width minus padding on both
        // sides.
        val posted = bottomContainer
        maxWorldY = h - bottomOffset
        if (!bottomContainer.children.isEmpty()) {
            posted.validate()
            posted.y = maxWorldY - (posted.height + this.gap)
            posted.x = this.padding
            posted.width = w - this.padding * 2
        }

        // Side width is 0 in landscape and 260 dp in portrait; the pixel side width is always 273
        // dp.
        val defaultPadding = if (!stage.isPortrait()) 0f else 260 * densityScale
        landscapeView.context.setSideWidth(defaultPadding)
        landscapeView.context.setSideWidthPx((273 * densityScale).toInt())

        val mainMask = landscapeView
        val minX = 0
        val minY = 0
        val maxWidth = width - minX
        // The mask height loses bottomOffset only in display mode 0.
        var maxHeight = h.toInt() - minY * 2f

        if (this.displayMode == 0) {
            maxHeight -= bottomOffset
        }

        // Part of the bottom banner may overlap the landscape when the manifest allows it
        val medKitReserve = if (stage.isPortrait()) 0 else {
            // In landscape the reserve is the banner height minus the overlap the manifest allows,
            // scaled by pixelScale and the user transform, and never negative. Example: banner 150
            // and overlap 40 × 1.5 × 1 give 90. Without a transform or orientation info the whole
            // banner height is reserved.
            var reserve = hostView().bottomBannerHeight()
            val orientationData = getLandscape().landscapeView.getUserTransform()
            if (orientationData != null) {
                val orientationInfo = getLandscape().requireInfo().manifest.getOrientationInfo(2)
                if (orientationInfo != null) {
                    val heightFactor = getLandscape().landscapeView.pixelScale
                    val maxOverlap = (orientationInfo.bottomBannerMaxHeightOverlap * heightFactor * orientationData.scale).toInt()
                    val maxShiftUp = hostView().bottomBannerHeight()
                    val shiftUp = max(0, maxShiftUp - maxOverlap)
                    reserve = shiftUp
                }
            }
            reserve
        }

        // The landscape may not draw below the reserved strip, minus the banner reserve.
        mainMask.setBottomLimit((h - bottomOffset).toInt() - medKitReserve)

        val maskHeight = if (isViewPort) {
            h
        } else {
            maxHeight
        }

        mainMask.setBounds(minX.toFloat(), minY.toFloat(), maxWidth, maskHeight)
        mainMask.validate()
        // The clip is in the mask's own coordinates, so it starts at 0,0.
        mainMask.clipRect = Rect2(0f, 0f, mainMask.width, mainMask.height)

        threadController.flush()

        val lock = shadeView()

        // The shade follows the event box: it is 82 dp tall, filled with color 0, and aligned to
        // the mask's bottom edge.
        DisplayUtil.addOrRemoveChild(this, lock, showInfoVc)
        if (showInfoVc) {
            val shadeHeight = densityScale * 82f
            val colorTransform = lock.requestColorTransform()
            ColorTransformUtils.setColor(colorTransform, 0, 1f)
            lock.applyColorTransform()

            lock.resize(w.toInt(), shadeHeight.toInt())
            lock.x = 0f
            lock.y = mainMask.y + mainMask.height - shadeHeight
        }
    }

    private fun refreshScreen() {
        invalidate()
    }

    inner class OptionsListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Does nothing after disposal. The posted refresh checks disposal again because it
            // runs later.
            if (isDisposed) return
            this@AppPhoneScreen.scheduleRefresh()
            threadController.post { if (!isDisposed) this@AppPhoneScreen.refreshScreen() }
        }
    }

    private fun scheduleRefresh() {
        // Must run on the main thread; debugEnabled turns on when any of the four debug flags is
        // set.
        Clock.mainThread.checkThread()
        debugEnabled = DebugFlags.isDebug || MpLogger.rd || DebugFlags.isScreenshotMode || DebugFlags.demoMode
        threadController.post { runScheduledRefresh(this) }
    }

    private fun updateHudVisibility() {
        // The HUD debug mode is on only while debugging and with the UI enabled.
        hud.setDebugMode(debugEnabled && this.isUiEnabled())
    }

    companion object {
        private fun attachOptionsListener(screen: AppPhoneScreen) {
            // Skipped if the screen was disposed before the posted attach ran. scheduleRefresh
            // runs first so debugEnabled is current before any option event arrives.
            if (screen.isDisposed) {
                return
            }
            screen.scheduleRefresh()
            YoModel.options.onChange.add(screen.optionsListener)
        }

        private fun detachOptionsListener(screen: AppPhoneScreen) {
            // Removes the listener whether or not the screen is disposed.
            YoModel.options.onChange.remove(screen.optionsListener)
        }

        private fun runScheduledRefresh(screen: AppPhoneScreen) {
            // A refresh posted before disposal becomes a no-op.
            if (screen.isDisposed) {
                return
            }
            screen.updateHudVisibility()
        }
    }

    /**
     * Null until createControllers calls setTrialController.
     */
    private var trialPanel: TrialPanelController? = null

    private fun setTrialController(controller: TrialPanelController) {
        trialPanel = controller
    }

    /** The trial panel controller made by createControllers. */
    private fun trialController(): TrialPanelController = checkNotNull(trialPanel)

    /** The shade drawn along the bottom of the landscape mask under the info panel. */
    private val shade = ColorQuad()

    private fun shadeView(): ColorQuad = shade
}

/** The button skins of the skin registry, once the registry is set. */
private fun app.hud.ControlManager.buttonSkins(): app.indicators.LandscapeScreen? = rootScreen as? app.indicators.LandscapeScreen
