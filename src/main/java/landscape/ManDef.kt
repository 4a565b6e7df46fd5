package landscape

import app.arena.ArenaLevel

/** A village level as a walking man is placed on it: its depth. */
class ManDef(private val level: ArenaLevel) {
    /** The level's depth, where a man on it stands. */
    fun z(): Float = level.z

    /** The id of a level a man can be placed on (the village's areas). */
    interface LevelId : ArenaLevel.LevelId {
        companion object {
            /** The level a man is on when no scene places him: his backyard. */
            fun idle(): LevelId = app.walk.LevelLookup.AreaType.BACKYARD
        }
    }
}
