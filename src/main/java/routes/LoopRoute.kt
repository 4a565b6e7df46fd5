package routes

import grandpa.Grandpa

/** A loop: out to a random node and back the same way to the node grandpa started at. */
class LoopRoute(actor: Grandpa, paths: WalkPaths) : Route(actor, paths) {
    private var start = -1

    override fun build() {
        nodes.clear()
        start = paths.getStartNode()
        val turn = paths.mesh.nodeEntries.keys.filter { it != start }.randomOrNull() ?: return
        nodes.addAll(paths.mesh.findPath(start, turn) ?: return)
    }

    /** Adds the way back, so the route ends where it began. */
    fun prepare() {
        if (nodes.size < 2) return
        nodes.addAll(nodes.dropLast(1).reversed())
    }
}
