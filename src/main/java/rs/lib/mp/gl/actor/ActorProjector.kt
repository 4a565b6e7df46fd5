package rs.lib.mp.gl.actor

import projection.Projector

/**
 * Class that projects actor's world coordinates to the screen.
 */
open class ActorProjector(val projector: Projector) {

    /**
     * Default implementation returns passed [x].
     */
    open fun projectX(x: Float): Float {
        return x
    }

    /**
     * Default implementation returns passed [y].
     */
    open fun projectY(y: Float): Float {
        return y
    }

    /**
     * Goes straight to the projector without projectX or projectY.
     */
    fun toScreen(x: Float, z: Float): Float {
        return projector.toScreenX(x, z)
    }

    fun toWorld(sx: Float, z: Float): Float {
        return projector.toWorldX(sx, z)
    }

    /**
     * Projected screen x coordinate of the given point.
     */
    fun toScreenX(x: Float, z: Float): Float {
        // The projector result is passed through projectX, so subclasses can adjust it.
        return projectX(projector.toScreenX(x, z))
    }

    /**
     * Projected screen y coordinate of the given point.
     */
    fun toScreenY(x: Float, z: Float): Float {
        return projectY(projector.toScreenY(x, z))
    }
}
