/*
 * A target fixed to one level area at construction, whose text form appends that level's name.
 */
package animal

import app.arena.ArenaTarget
import app.walk.LevelLookup

abstract class LevelTarget(level: LevelLookup.AreaType) : ArenaTarget() {
    init {
        setLevelId(level)
    }

    override fun toString(): String {
        return super.toString() + ", TargetScriptAnimal(level=" + getLevelId().getAsString() + ")"
    }
}
