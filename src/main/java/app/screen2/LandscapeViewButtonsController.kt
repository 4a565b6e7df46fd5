package app.screen2

import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.layout.HorizontalLayout

/**
 * The buttons laid over the landscape view: a container that stands at its shown x while the
 * HUD is open and slides to its hidden x (off screen) while it is closed.
 */
class LandscapeViewButtonsController(private val screen: LandscapeHudView) {
    val view = LayoutContainer2(HorizontalLayout())

    /** The buttons have a place only over the regular landscape view. */
    val isActive: Boolean
        get() = screen.isLandscapeRegular()

    private var shownX = 0
    private var hiddenX = 0

    fun setShownX(x: Int) {
        shownX = x
        update()
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
        update()
    }

    fun update() {
        view.x = (if (screen.hud.isOpen) shownX else hiddenX).toFloat()
    }

    fun dispose() {
        view.dispose()
    }
}
