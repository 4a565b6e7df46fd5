package app.screen2

import app.landscape2.LandscapeView2
import app.screen.BaseScreen

/** A screen as the landscape panel sees it: the screen and its landscape nest. */
class AppScreen(val screen: BaseScreen) {
    val landscape: LandscapeView2
        get() = screen.landscapeNest
}
