package app.landscape2

import rs.lib.mp.pixi.DisplayObject

/** The part of a LandscapeView that holds the landscape picture; the view pans and scales its sprite. */
class LandscapeRenderer : LandscapePart() {
    val mainChild: DisplayObject
        get() = requireSprite()
}
