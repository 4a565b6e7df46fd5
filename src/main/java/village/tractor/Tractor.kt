package village.tractor

import app.arena.ArenaActor
import app.arena.BaseArena

/**
 * The tractor parked in the village; restart() puts it back at its place with the engine idling.
 */
class Tractor(arena: BaseArena) : ArenaActor(arena, null) {
    init {
        name = "tractor"
    }

    fun restart() {
        placeAtDefaultX()
        if (isLoaded) playAnimation(0, "idle", true)
    }
}
