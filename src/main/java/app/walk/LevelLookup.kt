package app.walk

import app.arena.ArenaLevel
import app.arena.ArenaTarget
import map.VillageLevel
import geometry.Point2
import util.Bounds

/** A level of the village arena: one area (road, backyard, bench...) at a given depth. */
open class LevelLookup(val areaType: AreaType, size: Float) : VillageLevel(areaType, size) {
    /** The village areas; each is the key of its level. */
    enum class AreaType : ArenaLevel.LevelId, landscape.ManDef.LevelId {
        ROAD, ABOVE_ROAD, BELOW_ROAD, BACKYARD, BENCH, TREE;

        override fun getAsString(): String = name.lowercase()
    }

    /** The walk points that cross this area, nearest first; empty when none are given. */
    var pathPoints: Array<Point2> = arrayOf()

    /** The clip an animal plays leaving this area for the level up (3); null when none. */
    open fun getForwardTransitionKey(): AnimationSpec? = null

    /** The clip an animal plays leaving this area for the level down (4); null when none. */
    open fun getBackwardTransitionKey(): AnimationSpec? = null

    override val primaryAnim: AnimationSpec? get() = getForwardTransitionKey()

    override val secondaryAnim: AnimationSpec? get() = getBackwardTransitionKey()

    /** The area's targets (its slots). */
    fun setTargets(targets: Array<ArenaTarget>) {
        slots = targets
    }

    /** The depth where a walk across this area starts. */
    fun getStartZ(): Float = size

    /** The x ranges on this area that the arena's fixed objects stand over; none by default. */
    open fun getPositions(): Array<Bounds> = arrayOf()

    /** The arena's layout of fixed objects. */
    fun getScene(): LevelScene = LevelScene

    /** The scene the levels lie in. */
    object LevelScene {
        private val layout = SceneLayout()

        fun getLayout(): SceneLayout = layout
    }
}
