/*
 * Pinned, snapping spot on the tree level that is always available and runs CatOnTree when
 * reached; CatWanderScript decides when to offer it.
 */
package app.cat

import animal.LevelTarget
import app.arena.ArenaTarget
import app.walk.LevelLookup
import script.Script

class TreeShakeTarget(private val script: CatScript) : LevelTarget(LevelLookup.AreaType.TREE) {

    init {
        setNodeId(8)
        zOffset = -3f
        setOffsets(arrayOf(-132f, -10f))
        setRanges(arrayOf(ArenaTarget.DirectionLimit(1, 2), ArenaTarget.DirectionLimit(2, 1)))
        setPinned(true)
        setSnapEnabled(true)
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun createRenderer(): Script {
        return CatOnTree()
    }
}
