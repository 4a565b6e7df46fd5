/*
 * Describes a pinned, snapping spot on the bench level that is open only while the grandma_bench
 * activity plays, and gives the cat a CatGrandmaPet script once the cat reaches it.
 */
package app.cat

import animal.LevelTarget
import app.arena.ArenaTarget
import app.walk.LevelLookup
import script.Script

class BenchTarget(private val script: CatScript) : LevelTarget(LevelLookup.AreaType.BENCH) {

    init {
        setNodeId(34)
        zOffset = 40f
        setOffsets(arrayOf(0f, 97.5f))
        setDirection2(1)
        setRanges(arrayOf(ArenaTarget.DirectionLimit(1)))
        setPinned(true)
        setSnapEnabled(true)
    }

    override fun isAvailable(): Boolean {
        return script.actorState.isPlaying("grandma_bench")
    }

    override fun createRenderer(): Script {
        return CatGrandmaPet()
    }
}
