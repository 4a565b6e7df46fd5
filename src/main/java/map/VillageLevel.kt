package map

import app.arena.ArenaLevel
import app.landscape2.Landscape

/** A depth band of the village arena where actors walk; [size] is its depth z. */
open class VillageLevel(id: LevelId, size: Float) : ArenaLevel(id, size) {
    override fun onAttachLandscape(landscape: Landscape) {
    }

    /** The levels a scene may send an actor to, by their areas. */
    enum class Id(val area: app.walk.LevelLookup.AreaType) : LevelId {
        ROAD(app.walk.LevelLookup.AreaType.ROAD), BACKYARD(app.walk.LevelLookup.AreaType.BACKYARD);

        override fun getAsString(): String = area.getAsString()
    }
}
