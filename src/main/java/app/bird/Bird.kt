/*
 * Builds a flying bird actor from a species id. The constructor looks up the id's base type and
 * variant in a fixed table, and from them sets the skin, prefix, label, skeleton slot and number
 * of flight frames. It also picks a scale range by whether the id is a small species. After
 * construction, callers position the bird with placeAtStart or placeRandomly, which draw Y and Z
 * from the bounds in BirdFlySession.
 */
package app.bird

import app.arena.ArenaActor
import util.Bounds
import util.DirectionUtils

open class Bird(part: BirdSpawner, val id: String) : ArenaActor(part.getArena()) {
    val scaleRange: Bounds
    var flightFrames: Int = 0
        private set

    init {
        this.scaleRange = if (isSmallSpecies(id)) smallScale else largeScale

        // getValue throws for any id missing from speciesMap, so only the seven keys listed below
        // can construct a Bird.
        val typeRecord = speciesMap.getValue(id)
        val type: String = typeRecord.component1()
        val variant: String = typeRecord.component2()

        // Both "crow" and "magpie" ids have type "crow" and get 5 frames; every other species gets
        // 2.
        this.flightFrames = if ((type == "crow")) 5 else 2

        // For example, "magpie" maps to ("crow", "magpie"): the skin is magpie, the prefix and
        // label are crow, and the slot is "crow.skel".
        this.skin = variant
        this.name = id
        this.isInteractive = false
        this.prefix = type
        this.label = this.prefix
        this.slotNames = arrayOf(type + ".skel")
        this.scale = 0.1f
    }

    override fun onLoaded() {
        this.isVisible = true
    }

    fun placeAtStart() {
        this.direction = DirectionUtils.randomDirection()
        this.worldY = BirdFlySession.startPosition.random()
        this.worldZ = BirdFlySession.endPosition.random()
        // placeRandomly overwrites this X right afterwards; callers of placeAtStart alone keep a
        // position inside the visible range.
        this.worldX = this.visibleActivityXRange().random()
    }

    fun placeRandomly() {
        this.placeAtStart()
        // Keeps the direction, Y and Z from placeAtStart and moves only X, to the off-viewport
        // position for the opposite of the chosen direction.
        this.worldX = this.getOffViewportWorldX(DirectionUtils.opposite(this.direction))
    }

    val isSmallSpecies: Boolean
        get() = isSmallSpecies(this.id)

    companion object {

        private val speciesMap: Map<String, Pair<String, String>> =
            mapOf(
                "crow" to Pair(
                    "crow", "crow"
                ),
                "magpie" to Pair(
                    "crow", "magpie"
                ),
                "pigeon" to Pair(
                    "pigeon", "pigeon"
                ),
                "sparrow" to Pair(
                    "sparrow", "sparrow"
                ),
                "bullfinch" to Pair(
                    "sparrow", "bullfinch"
                ),
                "nuthatch" to Pair(
                    "sparrow", "nuthatch"
                ),
                "tit" to Pair(
                    "sparrow", "tit"
                )
            )
        // These are exactly the ids whose base type is "sparrow"; they get smallScale, and all
        // other ids get largeScale.
        private val speciesNames = arrayOf<String>("sparrow", "bullfinch", "nuthatch", "tit")
        private val smallScale: Bounds = Bounds(0.3f, 0.35f)
        private val largeScale: Bounds = Bounds(0.4f, 0.45f)

        fun isSmallSpecies(id: String): Boolean {
            return speciesNames.contains(id)
        }
    }
}
