package app.walk

import app.arena.ArenaLevel

/** A level of the village arena: one area (road, backyard, bench...) at a given depth. */
abstract class LevelLookup(val areaType: AreaType, size: Float) : ArenaLevel(areaType, size) {
    /** The village areas; each is the key of its level. */
    enum class AreaType : ArenaLevel.LevelId {
        ROAD, ABOVE_ROAD, BELOW_ROAD, BACKYARD, BENCH, TREE;

        override fun getAsString(): String = name.lowercase()
    }
}
