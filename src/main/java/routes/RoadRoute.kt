package routes

import grandpa.Grandpa

/** A walk along the road: to the node farthest from grandpa along the road (x axis). */
class RoadRoute(actor: Grandpa, paths: WalkPaths) : Route(actor, paths) {
    override fun build() {
        nodes.clear()
        val start = paths.getStartNode()
        val x = paths.mesh.getNode(start).position.x
        val target = paths.mesh.nodeEntries.values.maxByOrNull { kotlin.math.abs(it.position.x - x) }?.id ?: return
        nodes.addAll(paths.mesh.findPath(start, target) ?: return)
    }
}
