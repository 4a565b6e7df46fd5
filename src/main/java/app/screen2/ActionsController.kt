package app.screen2

import rs.lib.mp.ui.LayoutContainer2

/** Places the screen's row of action buttons (the screen's actions container) across its width. */
class ActionsController(private val screen: LandscapeHudView) {
    fun view(): LayoutContainer2 = screen.actionsContainer

    /** Centres the row horizontally at [y]. */
    fun place(y: Float) {
        val view = view()
        view.validate()
        view.x = ((screen.width - view.width) / 2f).toInt().toFloat()
        view.y = y
    }

    fun dispose() {
        view().dispose()
    }
}
