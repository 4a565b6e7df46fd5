package app.screen2

import i18n.Localizer
import app.hud.RsButton
import Jb.LocationModel
import app.screen.BaseScreen
import rs.core.event.Event

class HomeButton(view: BaseScreen) : RsButton() {
    private val view: BaseScreen
    val homeModel: LocationModel
        get() {
            return view.screen.gameState.session.b()
        }

    init {
        this.view = view

        isInteractive = true
        isFocusEnabled = true
        isMotionAllowed = true

        name = "tv-button"

        this.init();
        getOrCreateLabel().N(Localizer.j("Set as Home"))
    }

    private fun onLocationChange(event: rs.core.event.Event) {
        updateVisibility();
    }

    private fun updateVisibility() {
        // The button hides when homeModel.J() is true.
        this.visible = !homeModel.J();
    }

    override fun doStageAdded() {
        super.doStageAdded();
        updateVisibility();
        // Visibility is set before subscribing so the button is correct even before the first
        // change event.
        homeModel.c.r(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved();
        // The same function reference is passed to remove the listener that was added when the
        // button joined the stage.
        homeModel.c.y(::onLocationChange)
    }

}
