package people

import app.landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A man at work in a landscape (the locomotive's engineer, a street vehicle's rider): an actor showing [body]. */
open class Engineer(landscapeView: LandscapeView, body: DisplayObject) : LandscapeActor(landscapeView, body) {
    @JvmName("setWorldYFn")
    fun setWorldY(value: Float) {
        worldY = value
    }
}
