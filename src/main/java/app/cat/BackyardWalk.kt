package app.cat

import animal.LevelTarget
import app.walk.LevelLookup
import village.VillageArena
import kotlin.random.Random

/** The cat's walks in the backyard. */
object BackyardWalk {
    /** A random spot in the backyard, between the two spots where the cat-in-boots scene plays. */
    class BackyardTarget(arena: VillageArena) : LevelTarget(LevelLookup.AreaType.BACKYARD) {
        init {
            x = Random.nextFloat() * (maxX - minX) + minX
        }
    }

    private val minX = CatInBoots.getDirectionOffsets().getValue(2)
    private val maxX = CatInBoots.getDirectionOffsets().getValue(1)
}
