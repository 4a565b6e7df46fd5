package app.screen2

import analytics.Analytics
import app.hud.RsButton
import app.screen.BaseScreen
import app.thread.Clock
import app.header.TooltipGuide

/**
 * Round HUD button that opens the landscape organizer.
 */
class LandscapeButton(private val view: BaseScreen) : RsButton() {
    init {
        setTypeName("round-button")
        isInteractive = true
        onClick.add { _: Any? -> tapAction() }
    }

    private fun onTap() {
        Analytics.logEvent("landscape_button_action", null)
        // The organizer is a native window, opened on the main thread.
        Clock.mainThread.post { view.window.openLandscapeOrganizer() }
    }

    /** The HUD this button is on. */
    val screenController: LandscapeHudView
        get() = view.screen

    /** The guide pointing at this button, if one is shown. */
    var topBar: TooltipGuide? = null

    /** What a tap does by default: open the landscape organizer. */
    val defaultTapAction: () -> Unit = { onTap() }

    /** What a tap does now: the default, or the action of the guide shown over the button. */
    var tapAction: () -> Unit = defaultTapAction

    /** The button shows selected while a guide points at it. */
    fun onGuideStart() {
        isSelected = true
    }

    fun onGuideEnd() {
        isSelected = false
    }
}
