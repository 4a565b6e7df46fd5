/*
 * Shows a debug panel of round buttons on the screen's HUD while debug options and MpLogger.rd
 * allow it. The buttons play named sound messages, step a shared speed index, send key shots to
 * the landscape and toggle playback. start() and stop() post the options subscription changes to
 * Clock.mainThread. Each options change posts refreshPanel to the root view's thread, and
 * refreshPanel in turn posts to the screen's thread to build, show or hide the panel. The panel is
 * built once and kept, while the SoundManager is dropped on stop and made again on the next show.
 */
package app.screen2

import app.hud.RsButton
import time.units.AnimationNames
import sound.SoundManager
import sound.AudioHandle
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import app.screen.BaseScreen
import app.landscape2.LandscapeView
import app.landscape2.LandscapeView2
import app.preload.AppWindow
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.p
import rs.lib.mp.ui.LayoutContainer2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import action.Action
import app.thread.Clock

class DebugPanelController(private val rootView: BaseScreen) {
    private val controller: AppWindow
        get() {
            return rootView.window
        }

    val landscape: LandscapeView
        get() {
            return rootView.landscape.landscapeView
        }

    /**
     * Posting means refreshPanel runs on the root view's thread whichever thread fires the options
     * change; the event value is ignored.
     */
    private val optionsListener: rs.core.event.EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            rootView.threadController.post { refreshPanel() }
        }
    }

    fun start() {
        Clock.mainThread.post { subscribeOptions() }
    }

    /**
     * Refreshing right after adding the listener makes the panel match the current options without
     * waiting for the first change.
     */
    private fun subscribeOptions() {
        YoModel.options.onChange.add(optionsListener)
        refreshPanel()
    }

    /**
     * The sound manager is disposed at once on the calling thread, while listener removal is
     * posted; the built panel stays in the HUD.
     */
    fun stop() {
        Clock.mainThread.post { unsubscribeOptions() }
        panelController?.dispose()
        panelController = null
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.remove(optionsListener)
    }

    val panel: LayoutContainer2?
        get() = debugPanel

    /**
     * Kept for the controller's life once built; hiding only flips isVisible.
     */
    private var debugPanel: LayoutContainer2? = null
    private var panelController: SoundManager? = null

    /**
     * Stays within 1..maxSpeedIndex because both step methods wrap.
     */
    private var speedIndex: Int = 1

    private val effectName: String = "thunder"

    private val maxSpeedIndex: Int = 5

    private fun refreshPanel() {
        val screen = rootView.screen
        // Read here on the posting thread and captured by the posted block.
        val visible = DebugOptions.isPanelVisible() && MpLogger.rd

        screen.threadController.post(object : () -> Unit {
            override fun invoke() {
                var panel = debugPanel
                if (visible) {
                    // The panel is built lazily the first time it is shown
                    if (panel == null) {
                        panel = buildPanel()
                        debugPanel = panel

                        screen.hud.addChild(panel)
                    }
                    // The sound manager is created whenever the panel is shown without one, so
                    // messages before the first show are only logged.
                    if (panelController == null) {
                        panelController = SoundManager()
                    }
                    panel.isVisible = visible
                    screen.invalidate()
                } else {
                    // Hiding before the panel was ever built does nothing, so no panel is created
                    // just to be hidden.
                    if (panel == null) return
                    panel.isVisible = visible
                    screen.invalidate()
                }
            }
        })
    }

    private fun buildPanel(): LayoutContainer2 {
        // Gaps and paddings scale with the touch scale, e.g. a scale of 2 gives a gap of 10 and a
        // start padding of 8.
        var dpr = rootView.stage2.touchSystem.scale
        var column = VerticalLayout()
        column.horizontalAlign = 7
        var panel = LayoutContainer2(column).apply {
            name = "Debug Panel"
        }
        var row = HorizontalLayout()
        row.gap = 5 * dpr
        row.startPadding = 4 * dpr
        row.verticalAlign = 7
        var rowContainer = LayoutContainer2(row)
        panel.addChild(rowContainer)

        // The first row holds the two notice buttons, speed down, speed up and the play toggle.
        var b = createButton(::onYoLibNotice)
        b.getOrCreateLabel().text = "a"
        rowContainer.addChild(b);
        b = createButton(::onCoreNotice)
        b.getOrCreateLabel().text = "b"
        rowContainer.addChild(b);
        b = createButton(::onDecrementSpeed)
        b.getOrCreateLabel().text = "c"
        rowContainer.addChild(b)
        b = createButton(::onIncrementSpeed)
        b.getOrCreateLabel().text = "d"
        rowContainer.addChild(b)
        b = createButton(::togglePlay)
        b.getOrCreateLabel().text = "p"
        rowContainer.addChild(b);

        row = HorizontalLayout()
        row.gap = 5 * dpr
        row.startPadding = 4 * dpr
        row.verticalAlign = 7
        rowContainer = LayoutContainer2(row)
        panel.addChild(rowContainer)

        // The second row's buttons each send one key to the landscape through sendKey.
        var b2 = createButton(::pressQ)
        b2.text = "q"
        rowContainer.addChild(b2);
        b2 = createButton(::pressW)
        b2.text = "w"
        rowContainer.addChild(b2)
        b2 = createButton(::pressE)
        b2.text = "e"
        rowContainer.addChild(b2)

        return panel
    }

    /**
     * Each button is initialised as a round-button, and its click runs f through
     * ButtonClickListener.
     */
    private fun createButton(f: () -> Unit): RsButton {
        var b = RsButton()
        b.setTypeName("round-button")
        b.init()
        b.iconAlign = 1
        b.onClick.add(ButtonClickListener(f))
        return b
    }

    private fun pressQ() {
        sendKey("q")
    }

    private fun pressW() {
        sendKey("w")
    }

    private fun pressE() {
        sendKey("e")
    }

    /**
     * showShot runs later on the root view's thread, not inside the click handler.
     */
    private fun sendKey(key: String) {
        rootView.threadController.post(object : () -> Unit {
            override fun invoke() {
                rootView.landscape.showShot(key)
            }
        })
    }

    // Cycles the speed index through 1..maxSpeedIndex
    private fun incrementSpeed() {
        speedIndex++
        if (speedIndex > maxSpeedIndex) speedIndex = 1
        showSpeedNotice()
    }

    /**
     * Mirrors incrementSpeed: stepping below 1 wraps to maxSpeedIndex, so 1 goes to 5, and the new
     * value is announced.
     */
    private fun decrementSpeed() {
        speedIndex--
        if (speedIndex < 1) speedIndex = maxSpeedIndex
        showSpeedNotice()
    }

    private fun showSpeedNotice() {
        // For index 3 the name is "yolib/thunder-" followed by formatIndex(3) and then the fixed
        // "11" suffix.
        val s = "yolib/${effectName}-" + AnimationNames.formatIndex(speedIndex) + "11"
        showMessage(s, 1f)
    }

    private fun showCoreNotice() {
        // Built like the speed notice but with the core/ prefix and no suffix.
        val s = "core/${effectName}-" + AnimationNames.formatIndex(speedIndex)
        showMessage(s, 1f)
    }

    /**
     * The name is always logged, but it is only played while a SoundManager exists, with f1, f2
     * and a trailing 0.
     */
    private fun showMessage(s: String, f1: Float, f2: Float = 0f) {
        p(s)
        panelController?.play(s, f1, f2, 0)
    }

    /**
     * Adapts a no-argument action to the event listener; the event value is cast to RsButton
     * before the action runs.
     */
    private class ButtonClickListener(private val action: () -> Unit) : rs.core.event.EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTap(value as RsButton)
        }

        fun onTap(value: RsButton) {
            action()
        }
    }

    /**
     * Looked up on each use from the landscape view's current parent.
     */
    private val landscapeNest: LandscapeView2
        get() = landscape.parent as LandscapeView2

    private fun onYoLibNotice() {
        showSpeedNotice()
    }

    private fun onCoreNotice() {
        showCoreNotice()
    }

    private fun onIncrementSpeed() {
        incrementSpeed()
    }

    private fun onDecrementSpeed() {
        decrementSpeed()
    }

    private fun togglePlay() {
        // Sets the opposite of the current play state, so repeated taps alternate.
        landscapeNest.context.setPlay(!landscapeNest.context.isPlay())
    }
}
