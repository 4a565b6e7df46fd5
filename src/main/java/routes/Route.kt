package routes

import actor.command.ScriptedWalk
import app.arena.ActorTask
import app.village.human.ScriptHuman
import grandpa.Grandpa

/** A walk of grandpa along a list of walk-graph node ids; its last node is the target. */
abstract class Route(protected val actor: Grandpa, protected val paths: WalkPaths) {
    protected val nodes = ArrayList<Int>()

    /** Fills [nodes] with the route, starting at the node nearest to grandpa. */
    abstract fun build()

    /** The id of the route's last node, as text (the actor's activity while walking); empty for an empty route. */
    fun getTargetId(): String = nodes.lastOrNull()?.toString() ?: ""

    /** Walks grandpa through the route's nodes in order; done when he reaches the last one. */
    inner class FollowTask : ActorTask() {
        override fun doStart() {
            val walk = object : ScriptHuman("follow_route") {}
            for (id in nodes) walk.add(ScriptedWalk(id))
            actor.runScript(walk) { done() }
        }
    }
}
