/*
 * A cat script that plays the start clip, flips the cat's direction, plays the scene clip, then
 * moves the cat sideways by 378 units times its projector scale and ends. Factory creates a pinned
 * backyard target whose x comes from a per-direction table.
 */
package app.cat

import app.arena.ArenaTarget
import app.arena.EndAction
import app.walk.LevelLookup
import util.DirectionUtils
import script.Script

class CatInBoots : CatScript("CatInBoots") {
    override fun beforeStart() {
        addPlay("scene/cat_in_boots/start")
        addCallback {
            cat.direction = DirectionUtils.opposite(cat.direction)
        }
        addPlay("scene/cat_in_boots/scene")
        addCallback {
            val factor = DirectionUtils.sign(cat.direction)
            // Example: a sign of 1 and a projector scale of 0.5 move the cat 189 units.
            cat.worldX += factor * 378f * cat.projectorScale
            cat.refreshPlacement()
        }
        add(EndAction())
    }

    class Factory(direction: Int) : ArenaTarget() {
        init {
            setLevelId(LevelLookup.AreaType.BACKYARD)
            // getValue throws for any direction other than 1 or 2.
            x = getDirectionOffsets().getValue(direction)
            setDirection2(direction)
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return CatInBoots()
        }
    }
    companion object {
        private val directionOffsets = mapOf(2 to -670f, 1 to 140f)

        fun getDirectionOffsets(): Map<Int, Float> {
            return directionOffsets
        }
    }
}
