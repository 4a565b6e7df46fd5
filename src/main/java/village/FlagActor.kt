package village

import app.landscape2.LandscapeView
import geometry.Point2
import rs.lib.mp.pixi.SegmentShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A debug marker: a thin pole 40 pixels high standing at its world point, drawn in the actor's
 * colour.
 */
class FlagActor(view: LandscapeView) : LandscapeActor(view, SegmentShape().apply {
    start = Point2(0f, 0f)
    end = Point2(0f, -40f)
    thickness = 2f
}) {
    init {
        name = "flag"
    }
}
