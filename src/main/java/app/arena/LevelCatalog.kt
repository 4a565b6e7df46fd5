package app.arena

import geometry.Vector3
import util.DirectionUtils

/**
 * Holds an ordered list of levels; order defines adjacency.
 */
abstract class LevelCatalog {
    abstract val levels: Array<ArenaLevel>

    /** World point (x, y, z) where actors entering the arena from outside appear; set by the arena. */
    val spawnpoint = Vector3(0f, 0f, 0f)

    fun attachAll(landscape: ArenaActorBase) {
        for (level in levels) {
            level.attach(landscape)
        }
    }

    /**
     * Compares string forms, so distinct ids with the same string resolve to the first level.
     */
    fun findLevelByName(id: String): ArenaLevel? {
        for (level in levels) {
            if (level.levelId.getAsString() == id) {
                return level
            }
        }
        return null
    }

    /**
     * Compares with equals, which defaults to identity for id objects.
     */
    fun findLevel(id: ArenaLevel.LevelId): ArenaLevel? {
        for (level in levels) {
            if (level.levelId == id) {
                return level
            }
        }
        return null
    }

    /** An actor that no level holds (a bird in the sky) takes the last level, the arena's ground. */
    fun requireLevel(id: ArenaLevel.LevelId): ArenaLevel =
        (if (id == ArenaLevel.LevelId.UNDEFINED_ID) levels.lastOrNull() else findLevel(id))
            ?: error("level not found id=${id.getAsString()}")

    companion object {
        fun findLevel(
            levels: Array<ArenaLevel>,
            levelId: ArenaLevel.LevelId,
            direction: Int,
        ): ArenaLevel? {
            // Only directions 3 and 4 are accepted; 3 is blocked at the first level and 4 at the
            // last.
            check(direction == 3 || direction == 4) { "Unexpected direction=$direction" }
            val currentLevel = levels.find { it.levelId == levelId } ?: return null
            val currentIndex = levels.indexOf(currentLevel)

            if (currentIndex == 0 && direction == 3) return null
            if (currentIndex == levels.size - 1 && direction == 4) return null

            // Returns null when the id is not in the list.
            val targetIndex = currentIndex + DirectionUtils.sign(direction).toInt()
            return levels[targetIndex]
        }
    }
}
