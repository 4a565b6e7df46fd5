package levels

import app.arena.ArenaLevel
import app.arena.LevelCatalog
import app.walk.AboveRoadTransition
import app.walk.BackyardTransition
import app.walk.LevelLookup
import app.walk.LevelLookup.AreaType
import app.walk.RoadTransition
import app.walk.TreeTransition
import navigation.NavMesh

/**
 * The village arena's levels, one per area; their depths are the rows of the village navigation
 * mesh, which actors walk between them. The order is the animals' adjacency (LevelCatalog.findLevel):
 * up (3) from the above-road area leads to the tree, then the bench, then the backyard, as the
 * levels' transition clips name them; the road areas lie below.
 */
class VillageLevelRegistry(val navMesh: NavMesh?) : LevelCatalog() {
    override val levels: Array<ArenaLevel> = arrayOf(
        BackyardTransition(1410f),
        object : LevelLookup(AreaType.BENCH, 1090f) {
            // The milk bowl's way up (MilkBowlTarget) leads to the backyard.
            override fun getForwardTransitionKey() = ArenaLevel.AnimationSpec("walk/transition/bench_to_backyard", false)
        },
        TreeTransition(1230f),
        AboveRoadTransition(909f),
        RoadTransition(820f),
        LevelLookup(AreaType.BELOW_ROAD, 670f),
    )

    /** The id of the level named name; the undefined id when there is none. */
    fun getLevelId(name: String): ArenaLevel.LevelId =
        findLevelByName(name)?.levelId ?: ArenaLevel.LevelId.UNDEFINED_ID

    /** The cow's home level: the backyard. */
    val homeArea: ArenaLevel get() = requireLevel(AreaType.BACKYARD)

    /** The level farthest from the home area: the nearest one, below the road. */
    val farArea: ArenaLevel get() = requireLevel(AreaType.BELOW_ROAD)

    /** The area above the road, where walks across the village start. */
    fun getRoadTransition(): AboveRoadTransition = requireLevel(AreaType.ABOVE_ROAD) as AboveRoadTransition

    /** The arena's prop-actor factory, set by the arena. */
    var actorFactory: village.ActorFactory? = null

    /** A prop actor from the skeleton archive [fileName] (see [village.ActorFactory.createActor]). */
    fun createActor(fileName: String, skeletonName: String, defAnimation: String, scale: Float) =
        checkNotNull(actorFactory).createActor(fileName, skeletonName, defAnimation, scale)

    /** One of the levels, each as likely. */
    fun randomLocation(): ArenaLevel = levels.random()
}
