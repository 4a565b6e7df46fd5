/*
 * Maps an arena-space coordinate into the actor's parent's local space by sending it through the
 * arena container to global space and back down into that parent. When the actor has no parent, or
 * isOnRoot() is true, the base ActorProjector result is used instead.
 */
package app.arena

import geometry.Point2
import projection.Projector
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.pixi.DisplayUtil

class ArenaActorProjector(private val actor: ArenaActor, projector2d: Projector) : ActorProjector(projector2d) {

    /**
     * A single scratch point is shared by both axes. Each call writes only its own axis before the
     * transform, so the other value carries over from earlier calls.
     */
    private val tmpPoint = Point2()

    override fun projectX(x: Float): Float {
        val parent = actor.parent
        if (parent == null || isOnRoot()) return super.projectX(x)
        tmpPoint.values[0] = x
        actor.arena.getContainer().localToGlobal(tmpPoint, tmpPoint)
        parent.globalToLocal(tmpPoint, tmpPoint)
        return tmpPoint.values[0]
    }

    override fun projectY(y: Float): Float {
        val parent = actor.parent
        if (parent == null || isOnRoot()) return super.projectY(y)
        tmpPoint.values[1] = y
        actor.arena.getContainer().localToGlobal(tmpPoint, tmpPoint)
        parent.globalToLocal(tmpPoint, tmpPoint)
        return tmpPoint.values[1]
    }

    fun isOnRoot(): Boolean {
        return DisplayUtil.isDescendantOf(actor.arena.getContainer(), actor)
    }
}
