package routes

import app.walk.LevelLookup.AreaType
import navigation.NavMesh
import village.VillageArena

/** The village walk graph as grandpa's routes see it: the area grandpa is in and the nodes a route may end at. */
class WalkPaths(private val arena: VillageArena) {
    val mesh: NavMesh
        get() = arena.getActorSettings()

    /** The area of grandpa's current level, null when his level is not a village area. */
    fun getCurrentArea(): AreaType? = arena.grandpa.levelId as? AreaType

    /** True when [nodeId] is the id of a node of the walk graph. */
    fun canUse(nodeId: String): Boolean = nodeId.toIntOrNull()?.let { mesh.nodeEntries.containsKey(it) } ?: false

    /** The node nearest to grandpa. */
    fun getStartNode(): Int = mesh.findNearestNode(arena.grandpa.worldPositionXZ)
}
