/*
 * Defines a landscape actor drawn as a half-transparent ring of radius 5, named debugDestination.
 */
package village

import app.landscape2.Landscape
import rs.lib.mp.pixi.RingShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class DebugDestinationActor(landscape: Landscape) : LandscapeActor(landscape.landscapeView, RingShape().apply {
    color = 20108
    alpha = 0.5f
    radius = 5f
}) {
    init {
        name = "debugDestination"
    }
}
