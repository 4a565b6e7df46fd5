/*
 * Spot at the milk bowl on the bench level, placed at the bowl's depth offset and locked. It is
 * available only while the bowl is attached and not flagged as taken. Reaching it runs
 * CatDrinkMilkScript, which sets that flag and clears it again.
 */
package app.cat

import animal.LevelTarget
import app.arena.ArenaTarget
import app.walk.LevelLookup
import script.Script
import village.MilkBowl
import village.VillageArena

class MilkBowlTarget(private val arena: VillageArena) : LevelTarget(LevelLookup.AreaType.BENCH) {
    private val arenaState get() = arena.touchHandler


    init {
        setNodeId(2)
        zOffset = MilkBowl.zOffset()
        setOffsets(arrayOf(2f, 78f))
        setRanges(arrayOf(ArenaTarget.DirectionLimit(1), ArenaTarget.DirectionLimit(2), ArenaTarget.DirectionLimit(3, 2)))
        setPinned(true)
        setSnapEnabled(true)
        setLocked(true)
    }

    override fun isAvailable(): Boolean {
        return arenaState.isBowlAttached && !arenaState.isFlagged
    }

    override fun createRenderer(): Script {
        return CatDrinkMilkScript()
    }

    override fun toString(): String {
        return "TargetCatMilkBowl"
    }
}
