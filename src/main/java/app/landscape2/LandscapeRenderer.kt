package app.landscape2

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** The part of a LandscapeView that holds the landscape picture; the view pans and scales its sprite. */
class LandscapeRenderer : LandscapePart() {
    val mainChild: DisplayObject
        get() = requireSprite()

    /** Its own container on top of the view's, so the picture pans and scales without the sky. */
    override fun doAttachSprite() {
        val sc = DisplayObjectContainer()
        sc.name = "landscape.holder"
        requireNotNull(parent).getContainer().addChild(sc)
        container = sc
        sprite = sc
    }
}
