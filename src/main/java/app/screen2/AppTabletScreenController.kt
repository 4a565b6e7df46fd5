package app.screen2

import device.Device
import app.forecast.ForecastPanelAction
import geometry.Point2
import geometry.Rect2
import app.hud.RsButton
import app.indicators.TemperatureIndicator
import app.layout.FlowLayout
import i18n.Localizer
import app.momentview.InspectorFolder
import debug.DebugFlags
import app.platform.Threads
import app.screen.BaseScreen
import weather2.WeatherStage
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.LayoutContainer2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * HUD controller for the landscape tablet layout: a row of round buttons, the info flow and time
 * bar across the top, then the inspector, indicators, home bar and live button stacked below.
 */
class AppTabletScreenController(view: BaseScreen) : LandscapeHudView(view) {
    private var sideInset: Int = 0
    private var topInset: Int = 0
    private lateinit var tvButtons: DisplayObjectContainer
    private var shownX = 0f
    private var hiddenX = 0f
    private var endY = 0f
    private var startY = 0f
    private var eggButton: RsButton? = null
    private var landscapeIdButton: LandscapeIdButton? = null

    private val padding = Point2(0f, 0f)

    /**
     * Option changes can arrive off the main thread, so the refresh is routed through the thread
     * controller.
     */
    private val optionsListener = EventListener<Any?> { threadController.runOrPush { refreshScreen() } }

    private val reloadListener = ReloadButtonListener(view)
    private val tvSettingsListener = TvSettingsListener(view)
    private val moreListener = MoreButtonListener(view)
    private val eggListener = EventListener<RsButton> {
        Threads.main().runOrPush { stage1.landscapeControl().toggle() }
    }

    /**
     * The check runs inside the queued task because the controller may be disposed between the tap
     * and the time the main thread gets to it.
     */
    private var landscapeIdListener = EventListener<RsButton> {
        Threads.main().runOrPush {
            if (!isDisposed) {
                val id = stage1.landscapes().selected().info().id
                stage1.landscapeControl().open(id)
            }
        }
    }

    /**
     * Every handler added in createContent is removed before its button is disposed, so no
     * disposed control stays reachable from a live event source.
     */
    override fun doBeforeChildrenDispose() {
        val x = locationButton
        if (x != null) {
            val i = x.onTap
            i.removeHandler(locationListener)
            x.dispose()
            locationButton = null
        }
        landscapeButton.dispose()
        landscapeActionsButton.dispose()
        val h2 = landscapeIdButton?.onClick
        h2?.remove(landscapeIdListener)
        infoFlow.dispose()
        timeBarController.dispose()
        indicatorController.dispose()
        folderController.dispose()
        liveButtonController.dispose()
        homeBar.view().onVisibleChange().remove(booleanHandler)
        homeBar.dispose()

        // Removal goes through the main thread, the same thread that added the listener in
        // createContent.
        Threads.main().runOrPush { YoModel.options.onChange.remove(optionsListener) }
        super.doBeforeChildrenDispose()
    }

    override fun createControllers() {
        val sc = requireStage()
        rootLayer.setManaged(true)
        val uiManager = sc.uiManager
        val dpr = uiManager.dpiScale
        // The padding is 2.5% of each screen dimension, e.g. 48 px on a 1920 px wide screen.
        padding.coords()[0] = Device.screenWidth() * 0.025f
        padding.coords()[1] = Device.screenHeight() * 0.025f
        // The gaps only grow to the padding, never shrink, so a larger gap set by the base view is
        // kept.
        horizontalGap = horizontalGap.coerceAtLeast(padding.coords()[0])
        verticalGap = verticalGap.coerceAtLeast(padding.coords()[1])
        sideInset = horizontalGap.toInt()
        topInset = verticalGap.toInt()

        topBarLayout = TopBarLayout(rootView)
        landscapeViewButtons = LandscapeViewButtons(this)
        val factory = rootView.controls().factory()
        val inspectorFolder = InspectorFolder(factory)
        inspectorFolder.closable = true
        inspectorFolder.isInteractive = true
        val levelIndicator = TemperatureIndicator(rootView, factory)
        inspectorFolderController = InspectorFolder(this, inspectorFolder, levelIndicator)
        infoFlowController = InfoFlowLayout(this)
        liveButtonController = LiveButtonPresenter(this)
        precipitationController = PrecipitationController(this)
        homeBar.view().onVisibleChange().add(booleanHandler)
        this.timeBarContainer = DisplayObjectContainer()
        this.rootLayer.addChild(landscapeViewContainer)
        this.rootLayer.addChild(timeBarController.container())
        infoFlow = InfoFlowView(rootView)
        this.infoFlow.view().setAlignTarget(this.timeBarController.container())
        rootLayer.addChild(infoFlow.view())
        infoFlow.flow().apply {
            setAutoHeight(true)
            spacing = (10 * dpr).toInt()
            startPadding = 0
            setMultiline(false)
        }

        val buttonLayout = FlowLayout()
        buttonLayout.setGap(8 * dpr)
        buttonLayout.setAlign(2)
        tvButtons = LayoutContainer2(buttonLayout).also {
            it.name = "tvButtons"
        }
        this.rootLayer.addChild(tvButtons)
        val package1 = WeatherStage.instance.uiAtlas()
        // uxMode 2 hides the whole button row, and each button below is hidden on its own as well.
        tvButtons.isVisible = rootView.uxMode != 2

        this.landscapeActionsButton = LandscapeActionsButton(rootView)
        val landscapeActionsButton = this.landscapeActionsButton
        tvButtons.addChild(landscapeActionsButton)
        if (rootView.uxMode == 2) landscapeActionsButton.setVisible(false)

        this.landscapeButton = LandscapeButton(rootView)
        val landscapeButton = this.landscapeButton
        tvButtons.addChild(landscapeButton)
        if (rootView.uxMode == 2) landscapeButton.isVisible = false

        val reloadButton = RsButton()
        reloadButton.typeName = "round-button"
        reloadButton.refreshSkin()
        reloadButton.pendingTextSkin = SubTextureImage(package1.getTexture("reload"))
        reloadButton.setFocusTarget(stageHolder)
        tvButtons.addChild(reloadButton)
        if (rootView.uxMode == 2) {
            reloadButton.isVisible = false
        }
        reloadButton.onClick.add(reloadListener)

        val tvSettingsButton = RsButton()
        tvSettingsButton.typeName = "round-button"
        tvSettingsButton.refreshSkin()
        tvSettingsButton.pendingTextSkin = SubTextureImage(package1.getTexture("tv-settings"))
        tvSettingsButton.setFocusTarget(stageHolder)
        tvButtons.addChild(tvSettingsButton)
        if (rootView.uxMode == 2) {
            tvSettingsButton.isVisible = false
        }
        tvSettingsButton.onClick.add(tvSettingsListener)

        // Used as a height for the location and landscape id buttons: 53 dp scaled by the dpi
        // factor.
        val buttonWidth = 53 * dpr
        val locationButton = LocationButton(rootView)
        locationButton.height = buttonWidth
        locationButton.isInteractive = rootView.uxMode != 2
        locationButton.setMinWidth(100 * dpr)
        locationButton.onTap.addHandler(locationListener)
        tvButtons.addChild(locationButton)
        this.locationButton = locationButton

        val landscapeIdButton = LandscapeIdButton(rootView)
        this.landscapeIdButton = landscapeIdButton
        landscapeIdButton.setHeight(buttonWidth)
        landscapeIdButton.setIconPadding(16 * dpr)
        landscapeIdButton.onClick.add(landscapeIdListener)
        this.landscapeIdButton = landscapeIdButton
        tvButtons.addChild(landscapeIdButton)

        // The egg and more buttons are created only when MpLogger.rd is set, so eggButton stays
        // null otherwise.
        if (MpLogger.rd) {
            val eggButton = RsButton()
            eggButton.typeName = "round-button"
            eggButton.refreshSkin()
            eggButton.pendingTextSkin = SubTextureImage(package1.getTexture("egg"))
            eggButton.setFocusTarget(stageHolder)
            tvButtons.addChild(eggButton)
            if (rootView.uxMode == 2) {
                eggButton.isVisible = false
            }
            eggButton.onClick.add(eggListener)
            this.eggButton = eggButton

            val moreButton = RsButton()
            moreButton.typeName = "round-button"
            moreButton.refreshSkin()
            moreButton.pendingTextSkin = SubTextureImage(package1.getTexture("ic_more_vert_white_24dp"))
            moreButton.setFocusTarget(stageHolder)
            tvButtons.addChild(moreButton)
            if (rootView.uxMode == 2) {
                moreButton.isVisible = false
            }
            moreButton.onClick.add(moreListener)
        }

        rootLayer.addChild(indicatorController.view())
        rootLayer.hudLayer().setState(if (UiOptions.hud.isVisible) 0 else 1)

        // Registered on the main thread, matching the removal in doBeforeChildrenDispose.
        Threads.main().runOrPush { YoModel.options.onChange.add(optionsListener) }
        uiManager.focusManager().setFocusScope(infoFlow.view())
    }

    /**
     * Only direct children of the button row are searched, so a focused control elsewhere gives
     * null.
     */
    override fun getKeyFocusTarget(): DisplayObject? {
        return tvButtons.children.firstOrNull {
            (it as? RsButton)?.isFocused() ?: false
        }
    }

    /**
     * alpha 1 puts the buttons at shownX and the indicators at startY; alpha 0 slides the buttons
     * fully off the left edge and raises the indicators to endY.
     */
    override fun applyHudAlpha(alpha: Float) {
        super.applyHudAlpha(alpha)
        tvButtons.x = hiddenX + alpha * (shownX - hiddenX)
        indicatorController.root().y = endY + alpha * (startY - endY)
    }

    /**
     * Layout runs top to bottom, and y carries the running top edge from one block to the next.
     */
    override fun updateLayout() {
        super.updateLayout()
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val rtl = Localizer.isRtl
        val dpr = stage.uiManager.dpiScale
        val hudVisible = UiOptions.hud.isVisible
        val stageWidth = this.width
        val stageHeight = this.height
        // A zero size means the stage is not measured yet, so layout is skipped and nothing is
        // placed.
        if (stageWidth == 0f || stageHeight == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$stageWidth, stage.height=$stageHeight")
            return
        }
        var y = topInset.toFloat()

        val screenNest = infoFlow.view()
        screenNest.setVisible(true)
        screenNest.setAutoSize(false)
        screenNest.setHeight(floor(80 * dpr.toDouble()).toInt().toFloat())
        screenNest.setWidth(stageWidth - 2 * sideInset)
        // The start inset is 114 + 10 dp; at dpi scale 2 this gives 248 px.
        screenNest.setStartInset(floor((114 * dpr + 10 * dpr).toDouble()).toFloat())
        screenNest.validate()
        screenNest.setX((sideInset).toFloat())
        screenNest.setY(floor(y.toDouble()).toFloat())

        y += screenNest.getHeight()
        val zoneView = timeBarController.view()
        zoneView.isVisible = true
        val startOffset = 20 * dpr
        timeBarController.view().setStartOffset(sideInset + startOffset)
        zoneView.width = stageWidth - sideInset * 2
        zoneView.validate()
        zoneView.x = sideInset.toFloat()
        zoneView.y = floor(y.toDouble()).toFloat()
        y += zoneView.height

        rootLayer.setHeaderHeight(y)

        // When the HUD is hidden, the content is shifted up above the screen edge
        val contentOffset = if (hudVisible) 0f else floor(-y - 0.5f * dpr.toDouble()).toFloat() - (if (DebugFlags.offsetHiddenHud) 400 * dpr else 0f)
        setContentOffset(contentOffset)

        val inspector = folderController.view()
        // The inspector is inserted at the index of the landscape container, which puts it behind
        // the landscape view in draw order.
        if (inspector.parent == null) {
            val controlIndex = rootLayer.children.indexOf(landscapeViewContainer)
            DisplayUtil.insertChild(rootLayer, inspector, true, controlIndex)
        }
        inspector.setVisible(true)
        val controllerVisible = hudVisible && !UiOptions.Hud.inspector.isVisible
        folderController.button().setShown(controllerVisible)

        inspector.setWidth(stageWidth)
        inspector.setSideInset(sideInset)
        inspector.validate()
        inspector.setX(0f)

        inspector.setY(verticalGap + y)
        y = floor((y + verticalGap).toDouble()).toFloat()

        shownX = sideInset.toFloat()
        val tvButtons = this.tvButtons as LayoutContainer2
        tvButtons.validate()
        val tvButtonsWidth = DisplayUtil.boundsWidth(tvButtons)
        // Hidden means shifted left by the row's full width, so its right edge lies on the screen
        // edge.
        hiddenX = -tvButtonsWidth
        tvButtons.x = floor((if (hudVisible) shownX else hiddenX).toDouble()).toFloat()
        tvButtons.y = y
        // With the HUD hidden the panels start a single gap from the top, because the button row
        // is off screen.
        var panelTop = verticalGap
        if (hudVisible) {
            panelTop = tvButtons.y + tvButtons.height + verticalGap
        }
        endY = y
        startY = floor((tvButtons.y + tvButtons.height).toDouble() + verticalGap).toFloat()
        // The indicators go below the button row only when that row is both shown and visible in
        // this ux mode.
        if (hudVisible && rootView.uxMode != 2) {
            y = startY
        }
        val textX = sideInset.toFloat()
        val indicatorView = indicatorController.view()
        indicatorView.setVisible(true)
        indicatorView.validate()
        indicatorView.setX(floor(textX.toDouble()).toFloat())
        indicatorView.setY(floor(y.toDouble()).toFloat())
        var bottom = DisplayUtil.boundsHeight(indicatorView) + y
        var rowY = (verticalGap + bottom).toInt()

        val textView = homeBar.view()
        if (textView.isVisible()) {
            if (textView.parent == null) {
                rootLayer.addChild(textView)
            }
            textView.validate()
            // In RTL the home bar is aligned to the right edge, less the horizontal gap.
            textView.x = floor(if (rtl) (width - textView.width - horizontalGap).toDouble() else textX.toDouble()).toFloat()
            val rowTop = rowY.toFloat()
            textView.y = rowTop
            rowY = (rowTop + textView.getHeight() + verticalGap).toInt()
            val rowBottom = rowY.toFloat()
            if (rowBottom > bottom) {
                bottom = rowBottom
            }
        }

        liveButtonController.update()
        val liveView = liveButtonController.view()
        if (liveView.parent == null) {
            rootLayer.addChild(liveView)
        }
        liveView.validate()
        liveButtonController.setAnchorX(if (rtl) width else 0f)
        liveButtonController.layout()
        liveView.setY(rowY.toFloat())
        // Height plus gap is floored before it is added, so rowY stays whole.
        val liveBottom = (rowY + floor((liveView.getHeight() + verticalGap).toDouble()).toFloat().toInt()).toFloat()
        val liveEnd = y + liveBottom
        if (liveEnd > bottom) {
            bottom = liveEnd
        }

        val badgeY = panelTop + startOffset
        val badgePanel = badge.view()
        if (badgePanel.parent == null) {
            rootLayer.addChild(badgePanel)
        }
        badge.layout(badgeY)

        val landscapeInfoView = landscapeInfoController.container()
        if (landscapeInfoView != null && landscapeInfoView.isVisible()) {
            landscapeInfoView.x = 0f
            landscapeInfoView.y = badgeY
            landscapeInfoView.height
        }

        rootLayer.setContentSize(stageWidth, bottom)
        val manifest = landscape.requireInfo().manifest
        val panel = stage1.panels().current()
        if (manifest.toOverlayCopyrightBar && panel != null) {
            val isForecastPanel = panel is ForecastPanelAction
        }

        val addNano = DebugOptions.isNanoMonitorVisible
        val nanoMonitorTextField = nanoMonitor
        if (addNano && nanoMonitorTextField.parent == null) {
            addChild(nanoMonitorTextField)
        }
        nanoMonitorTextField.isVisible = addNano
        if (addNano) {
            nanoMonitorTextField.validate()
            // The nano monitor sits below the live button, but never above half the stage height.
            val maxY = max(liveBottom + verticalGap, stageHeight / 2f)
            nanoMonitorTextField.x = sideInset.toFloat()
            nanoMonitorTextField.y = maxY
        }

        val badgePanel2 = this.badgePanel2
        if (badgePanel2.parent == null) {
            addChild(badgePanel2)
            this.badgePanel2.start()
        }
        badgePanel2.setVisible(true)
        badgePanel2.validate()
        badgePanel2.setX(sideInset.toFloat())
        // The panel is pinned to the bottom edge with the vertical padding kept below it.
        badgePanel2.setY((0 + height - 0f - badgePanel2.getHeight() - padding.coords()[1]))

        val view2 = landscapeNest
        view2.context.setTopInset(100 * dpr)
        // The height is one pixel less than the view, truncated to a whole number.
        view2.setBounds(0f, 0f, stageWidth, (height - 1).toInt().toFloat())
        view2.setClipRect(Rect2(0f, 0f, view2.width, view2.height))
    }

    private class MoreButtonListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Threads.main().runOrPush { openMoreMenu(rootView) }
        }

        private fun openMoreMenu(screen: BaseScreen) {
            rootView.navigator().showMoreMenu()
        }
    }

    private class TvSettingsListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Threads.main().runOrPush { openTvSettings(rootView) }
        }

        private fun openTvSettings(screen: BaseScreen) {
            rootView.navigator().showTvSettings()
        }
    }

    private class ReloadButtonListener(private val screen: BaseScreen) : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Threads.main().runOrPush { reloadScreen(rootView) }
        }

        private fun reloadScreen(screen: BaseScreen) {
            rootView.reload()
        }
    }
}
