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

    /** The street this man walks on, set by the street when he joins it. */
    var joinedStreet: street.StreetLife? = null

    /** False while he sits: his walks do not move him. */
    var walkEnabled = true
        private set

    private val poseController = yo.nativeland.shared.town.man.ManPoseController(this)

    fun setWalkEnabled(value: Boolean) {
        walkEnabled = value
    }

    fun getStreetLife(): street.StreetLife = checkNotNull(joinedStreet)

    fun getPoseController(): yo.nativeland.shared.town.man.ManPoseController = poseController

    @JvmName("contextFn")
    fun getContext(): id.LandscapeContext = context

    @JvmName("projectorFn")
    fun getProjector(): rs.lib.mp.gl.actor.ActorProjector? = projector
}
