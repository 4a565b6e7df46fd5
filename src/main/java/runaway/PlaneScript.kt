package runaway

import rs.lib.mp.gl.actor.Actor
import script.Script

/**
 * Base for scripts that move a PlanePart's actor. The actor is read from the plane each time.
 */
abstract class PlaneScript(@JvmField var plane: PlanePart) : Script() {

    val actor: Actor
        get() = plane.actor
}
