/*
 * Base for dragonfly scripts: it casts the script's model and actor to VillageArena and Dragonfly,
 * and disables the command factory at construction.
 */
package village.dragonfly

import app.arena.ScriptArenaActor
import village.VillageArena

abstract class DragonflyBase : ScriptArenaActor("Dragonfly") {
    val villageArena: VillageArena
        get() = actorModel as VillageArena
    val dragonfly: Dragonfly
        get() = arenaActor as Dragonfly

    init {
        this.commandFactory.setEnabled(false)
    }

    companion object
}
