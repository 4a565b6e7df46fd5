package routes

import grandpa.Grandpa

/** A stroll: the shortest way from grandpa's node to a random other node. */
class StrollRoute(actor: Grandpa, paths: WalkPaths) : Route(actor, paths) {
    override fun build() {
        nodes.clear()
        val start = paths.getStartNode()
        val target = paths.mesh.nodeEntries.keys.filter { it != start }.randomOrNull() ?: return
        nodes.addAll(paths.mesh.findPath(start, target) ?: return)
    }
}
