/*
 * Shows a localized "Set as Home" button only while the displayed location is not already home. It
 * re-checks this whenever the location model signals a change. It listens only while on stage:
 * being added checks visibility at once and subscribes, and being removed unsubscribes.
 */
package app.screen2

import i18n.Localizer
import app.hud.RsButton
import app.location.LocationModel
import app.screen.BaseScreen
import rs.core.event.Event

class HomeButton(view: BaseScreen) : RsButton() {
    private val view: BaseScreen
    val homeModel: LocationModel
        get() {
            return view.clientController.locationModel
        }

    init {
        this.view = view

        isInteractive = true
        setFocusEnabled(true)
        setMotionAllowed(true)

        name = "tv-button"

        this.init();
        getOrCreateLabel().text = Localizer.translate("Set as Home")
    }

    private fun onLocationChange(event: rs.core.event.Event) {
        updateVisibility();
    }

    private fun updateVisibility() {
        // The button hides when the location shown is already home.
        this.isVisible = !homeModel.isHome();
    }

    override fun doStageAdded() {
        super.doStageAdded();
        updateVisibility();
        // Visibility is updated before subscribing, so the button is correct even if no change
        // ever fires.
        homeModel.changeSignal.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved();
        homeModel.changeSignal.remove(::onLocationChange)
    }

}
