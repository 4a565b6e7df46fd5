package map

import app.arena.ArenaLevel
import app.landscape2.Landscape

/** A depth band of the village arena where actors walk; [size] is its depth z. */
open class VillageLevel(id: LevelId, size: Float) : ArenaLevel(id, size) {
    override fun onAttachLandscape(landscape: Landscape) {
    }
}
