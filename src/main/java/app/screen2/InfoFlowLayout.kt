/*
 * Stacks a fixed set of HUD controls in one container and positions them around other screen
 * elements. The constructor builds the children and subscribes to their visibility and size
 * signals, so any change triggers refresh. On phones it also handles the info view's menu events
 * by opening settings and its error events with an alert. layoutChildren places visible children
 * top to bottom in list order, and updateVisibility shows the container only on test devices or
 * debug builds, in display mode 0 and outside full screen. dispose unsubscribes and disposes every
 * child.
 */
package app.screen2

import i18n.Localizer
import app.hud.Control
import app.hud.DeviceType
import logging.Log
import device.Device
import app.indicators.VisibilitySlider
import rs.lib.mp.ui.layout.VerticalLayout
import app.landscape.ui.LandscapeSelectPanel
import weather.WeatherInfoView
import java.util.ArrayList
import rs.core.event.Event
import rs.core.event.EventListener
import yo.core.options.OptionsGroup
import app.thread.Clock
import debug.DebugFlags

class InfoFlowLayout(private val screen: LandscapeHudView) {
    private var children = ArrayList<Control>()
    private var infoView = WeatherInfoView(screen.rootView.clientController.mainMomentModel)

    private val menuListener = object : EventListener<String> {
        // Handling is posted to the main thread; any id other than currentSettings is logged as an
        // error but still opens the settings.
        override fun onEvent(value: String) {
            Clock.mainThread.post {
                val navigator = screen.rootView.settings
                if ("currentSettings" == value) {
                    navigator.showSettings()
                } else {
                    Log.error(IllegalStateException("Unexpected event id"))
                    navigator.showSettings()
                }
            }
        }
    }

    private val errorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Expects loadError to be set whenever onError fires, and checkNotNull throws
            // otherwise; the message falls back from details to message to an empty string.
            val e = checkNotNull(infoView.loadError)
            Clock.mainThread.post {
                val message = e.details ?: e.message ?: ""
                val dialog = screen.rootView.settings.createAlert()
                dialog.setTitle(Localizer.translate("Error"))
                dialog.setMessage(message)
                dialog.show()
            }
        }
    }

    private val visibleChangeListener = object : EventListener<Boolean> {
        override fun onEvent(value: Boolean) {
            refresh()
        }
    }

    private val sizeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }

    private val visibilityListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            infoView.updateLayout()
        }
    }

    /**
     * Runs on screen state changes, so visibility follows the display mode and the full screen
     * state.
     */
    private val layoutCallback: () -> Unit = { updateVisibility() }

    private var flowContainer: Control

    private var panel: LandscapeSelectPanel

    private var bottomBar: VisibilitySlider

    init {
        VerticalLayout().gap = 5f
        val container = Control()
        container.name = "info-flow"
        flowContainer = container
        children.add(TileOverlayController(screen))

        panel = LandscapeSelectPanel(screen)
        children.add(panel)

        val hud = infoView
        // Refresh is turned off in test and demo modes.
        hud.canRefresh = !DebugFlags.isTestMode && !DebugFlags.demoMode

        children.add(hud)
        hud.applySkin(screen.skin)

        // Only on phones are the menu and error events handled here.
        val isPhone = screen.rootView.screenLayout == DeviceType.PHONE
        hud.setCompactMode(isPhone)

        if (isPhone) {
            hud.onMenuAction.add(menuListener)
            hud.onError.add(errorListener)
        }

        bottomBar = VisibilitySlider(screen)
        bottomBar.setTextStyle(screen.requireStage().touchSystem.requireScreen().defaultFontStyle)
        children.add(bottomBar)

        // The order of this list is the vertical order that layoutChildren uses.
        for (child in children) {
            child.onVisibleChange.add(visibleChangeListener)
            child.sizeSignal.add(sizeListener)
            flowContainer.addChild(child)
        }
        screen.hud.model.onChange.add(visibilityListener)
        screen.onStateChange.addCallback(layoutCallback)

        updateVisibility()
    }

    /**
     * Invalidates the container layout and the screen, then recomputes visibility; every child's
     * visibility and size changes land here.
     */
    fun refresh() {
        flowContainer.invalidateLayout()
        screen.invalidate()
        updateVisibility()
    }

    private fun updateVisibility() {
        flowContainer.isVisible = (Device.isTestDevice() || DebugFlags.isDebug) && screen.displayMode == 0 && !screen.isFullScreen
    }

    fun dispose() {
        for (child in children) {
            child.onVisibleChange.remove(visibleChangeListener)
            child.sizeSignal.remove(sizeListener)
            child.dispose()
        }
        children.clear()
        infoView.onMenuAction.remove(menuListener)
        infoView.onError.remove(errorListener)
        screen.onStateChange.removeCallback(layoutCallback)
        screen.hud.model.onChange.remove(visibilityListener)
    }

    fun getFlowContainer(): Control {
        return flowContainer
    }

    /**
     * Places each visible child at top plus the heights of the children placed before it, each
     * followed by a scaled padding of 4, and rounds x and y to whole pixels. On phones children
     * are centered, and the slider spans the width less four side paddings. Elsewhere a child is
     * centered in the gap between the time indicator and the inspector panel, and moves lower when
     * that gap is too narrow.
     */
    fun layoutChildren(top: Float) {
        val stage = screen.stage!!
        val scale = stage.touchSystem.scale
        VerticalLayout().gap = 5f
        Control().name = "info-flow"
        val padding = 4 * scale
        val sidePadding = 16 * scale
        var y = top
        val screenWidth = screen.width
        val flowRect = screen.topBar
        var yOffset = 0f
        var isFirst = true

        for (child in children) {
            if (!child.isVisible) continue
            val isRightSide = child === bottomBar && bottomBar.isVisible
            var x = screenWidth / 2 - child.width / 2

            if (screen.rootView.screenLayout == DeviceType.PHONE) {
                if (isRightSide) {
                    bottomBar.width = screenWidth - sidePadding * 4
                    x = sidePadding * 2
                }
                if (isFirst) {
                    isFirst = false
                }
            } else {
                // The side panel is the inspector's mini view unless its full view is active;
                // sideWidth runs from the panel's left edge to the screen's right edge.
                val hudRect = screen.inspectorFolderController.getMiniView()
                val tabRect = screen.inspectorFolderController.getFullView()
                val sideRect: Control = if (!screen.inspectorFolderController.isFullViewActive()) hudRect else tabRect
                var sideWidth = screenWidth - sideRect.x
                val tipRect = screen.timeIndicatorController.view
                val tipWidth = tipRect.x + tipRect.width
                val margins = sidePadding * 2
                var belowSide = false
                // Without room beside the time indicator, move down below the top bar, then below the side panel
                if (screenWidth - (tipWidth + sideWidth + margins) < child.width) {
                    val flowRight = flowRect.x + flowRect.width
                    y = flowRect.y + yOffset
                    if (screenWidth - (flowRight + sideWidth + margins) < child.width) {
                        y = flowRect.y + flowRect.height + padding + yOffset
                        if (screenWidth - (sideWidth + 0f + margins) < child.width) {
                            y = sideRect.y + sideRect.height + padding + yOffset
                            sideWidth = 0f
                            belowSide = true
                        }
                    }
                }
                // Example at scale 1: screen width 1000, indicator right edge 200, side width 300
                // and margins 32 give x = 200 + 16 + (1000 - 532) / 2 - 50 = 400 for a child 100
                // wide. A child placed below the side panel is centered on the screen instead.
                x = if (belowSide) screenWidth / 2 - child.width / 2 else tipWidth + sidePadding + (screenWidth - (tipWidth + sideWidth + margins)) / 2 - child.width / 2
                // Pulls the child left so that it ends one side padding before the side panel; x
                // is then clamped at zero.
                if (!belowSide && child.width + x > sideRect.x - sidePadding) {
                    x = sideRect.x - sidePadding - child.width
                }
                if (x < 0) {
                    x = 0f
                }
                // The slider is pinned at x = 200 scaled pixels and stretched to end two side
                // paddings before the side panel.
                if (isRightSide) {
                    x = 200 * scale
                    child.width = sideRect.x - x - margins
                }
            }

            x = x.toInt().toFloat()
            child.x = x
            y = y.toInt().toFloat()
            child.y = y
            // Every fallback base also adds yOffset, so later children stay stacked below earlier
            // ones whichever base was chosen.
            yOffset += child.height + padding
            y = top + yOffset
        }
        // The container height is the sum of the visible children's heights plus one padding for
        // each.
        flowContainer.height = yOffset
    }

    fun onScreenChanged() {
        updateVisibility()
    }
}
