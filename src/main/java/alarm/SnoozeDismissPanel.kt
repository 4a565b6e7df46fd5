/*
 * Builds and runs an alarm prompt with a snooze button and a dismiss button in a horizontal row.
 * The first call to show creates the view. Each show starts a pulse on the snooze button and a
 * rotation on the dismiss button, fades the view in and shows the screen's glass layer. A click
 * stores the choice in myResult and calls hide. hide stops both animations, fades the view out,
 * hides the glass and dispatches myStateChanged so listeners can read myResult.
 */
package alarm

import app.hud.Control
import app.hud.HighlightWidget
import app.hud.RsButton
import app.screen2.LandscapeHudView
import i18n.Localizer
import rs.lib.mp.ui.layout.HorizontalLayout
import device.Device
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.LayoutContainer2
import weather2.WeatherStage

class SnoozeDismissPanel(screen: LandscapeHudView) {
    private val myScreen: LandscapeHudView = screen
    private var myInitialized = false
    lateinit var view: Control
        private set
    private var myVisible = false
    @JvmField
    var myStateChanged = BooleanSignal()
    @JvmField
    var myResult = -1
    private lateinit var dismissButtonController: RotationAnimator
    private lateinit var snoozeButtonController: PulseAnimator
    private val mySnoozeHandler = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            log("Snooze")
            myResult = 1
            hide()
        }
    }
    private val myDismissHandler = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            log("Dismiss")
            myResult = 2
            hide()
        }
    }

    /**
     * Like hide, this needs show to have run once, since both reach the lateinit view and
     * animators.
     */
    fun reset() {
        myResult = -1
        hide()
    }

    private fun createButton(): RsButton {
        val button = RsButton()
        button.name = "action-button"
        button.init()
        val skin = button.defaultSkin as HighlightWidget
        skin.pressedColorOverride = 80
        skin.alphaOverride = 0.4f
        skin.pressedAlphaOverride = 0.8f
        return button
    }

    private fun hide() {
        myVisible = false
        snoozeButtonController.stopPulse()
        dismissButtonController.stopRotation()
        view.animateAlpha(0.0f)
        myScreen.setGlassVisible(false)
        myScreen.invalidate()
        // Dispatched only here, so listeners hear of a click or a reset but not of show.
        myStateChanged.dispatch(null)
    }

    fun createView(): Control {
        val scale = myScreen.requireStage().touchSystem.scale
        val layout = HorizontalLayout()
        layout.horizontalAlign = 2
        // Gap between the two buttons is 64 × scale on tablets and 16 × scale otherwise; at scale
        // 2 that is 128 or 32.
        layout.gap = if (Device.isTablet()) 64 * scale else 16 * scale
        val view = LayoutContainer2(layout)
        this.view = view
        // Starts transparent; show fades it in.
        view.alpha = 0.0f
        val indicatorsSize = scale * 8.0f
        val skinAtlas = WeatherStage.instance.requireTexturePool()
        val pulseButton = createButton()
        pulseButton.gap = indicatorsSize
        pulseButton.iconAlign = 0
        // The icon skin and label set here are what PulseAnimator's stage handler later aligns;
        // without them that handler throws.
        pulseButton.pendingTextSkin = SubTextureImage(skinAtlas.getTextureRegion("ic_snooze"))
        pulseButton.getOrCreateLabel().text = Localizer.translate("Snooze")
        (pulseButton.defaultSkin as HighlightWidget).colorOverride = 0x3375d7
        // Both animators tick from the stage renderer's clock.
        snoozeButtonController = PulseAnimator(myScreen.requireStage().renderer.clock, pulseButton)
        val snoozeButton = pulseButton
        snoozeButton.onClick.add(mySnoozeHandler)
        view.addChild(snoozeButton)
        val dismissButton = createButton()
        dismissButton.invalidate()
        dismissButton.gap = indicatorsSize
        dismissButton.iconAlign = 0
        dismissButton.pendingTextSkin = SubTextureImage(skinAtlas.getTextureRegion("ic_alarm_off"))
        dismissButton.getOrCreateLabel().text = Localizer.translate("Dismiss")
        (dismissButton.defaultSkin as HighlightWidget).colorOverride = 0x40aa2e
        dismissButtonController = RotationAnimator(myScreen.requireStage().renderer.clock, dismissButton)
        val dismissBtn = dismissButton
        dismissBtn.onClick.add(myDismissHandler)
        view.addChild(dismissBtn)
        return this.view
    }

    /** Stops the button animators; the view goes with the HUD's children. */
    fun dispose() {
        if (myInitialized) {
            snoozeButtonController.stopPulse()
            dismissButtonController.stopRotation()
        }
    }

    fun isVisible(): Boolean {
        return myVisible
    }

    val isInitialized: Boolean
        get() = myInitialized

    fun show() {
        // The view and animators are built only once; later shows reuse them.
        if (!myInitialized) {
            myInitialized = true
            createView()
        }
        snoozeButtonController.startPulse()
        dismissButtonController.startRotation()
        myVisible = true
        view.animateAlpha(1.0f)
        myScreen.setGlassVisible(true)
        myScreen.invalidate()
    }

    companion object
}
