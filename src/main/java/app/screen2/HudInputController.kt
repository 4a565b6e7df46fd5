package app.screen2

import rs.lib.mp.pixi.DisplayObject

/** What the HUD keeps about pointer input: the views that block it from reaching the landscape beneath. */
class HudInputController {
    val blockers = ArrayList<DisplayObject>()
}
