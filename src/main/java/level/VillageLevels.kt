package level

import app.walk.LevelLookup

/** The village's levels, as the ski runs name them. */
object VillageLevels {
    /** The levels by zone: each is the level id of its area. */
    object Zone {
        val ROAD = LevelLookup.AreaType.ROAD
        val BACKYARD = LevelLookup.AreaType.BACKYARD
    }
}
