/*
 * Fishing spot on the tree level, open only while the fishing activity plays; reaching it runs
 * CatFishing.
 */
package app.cat

import animal.LevelTarget
import app.arena.ArenaTarget
import app.walk.LevelLookup
import script.Script

class TreeTarget(private val script: CatScript): LevelTarget(LevelLookup.AreaType.TREE) {
    init {
        // The season is read once at construction, so a winter season sets a different depth and
        // offsets for the whole life of this target.
        val seasonId = script.worldModel.context.seasonId
        setNodeId(18)
        zOffset = if (seasonId == "winter") -42f else -10f
        setOffsets(if (seasonId == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f))
        setDirection2(2)
        setRanges(arrayOf(ArenaTarget.DirectionLimit(1)))
        setPinned(true)
        setSnapEnabled(true)
    }

    override fun isAvailable(): Boolean {
        return script.actorState.isPlaying("fishing")
    }

    override fun createRenderer(): Script {
        return CatFishing()
    }
}
