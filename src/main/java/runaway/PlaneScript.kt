package runaway

import rs.lib.mp.gl.actor.Actor
import script.BaseScript

/**
 * Base for scripts that move a PlanePart's actor. The actor is read from the plane each time.
 */
abstract class PlaneScript(@JvmField var plane: PlanePart) : BaseScript() {

    val actor: Actor
        get() = plane.actor
}
