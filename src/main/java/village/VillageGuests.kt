package village

import app.arena.ArenaActor
import app.village.human.VisitorHuman

/** The visitors of the village arena. */
class VillageGuests(private val arena: VillageArena) {
    /** The visitor on the stage now, null when none. */
    fun getCurrent(): ArenaActor? = arena.getCharacters().find { it is VisitorHuman && it.isSpawned }
}
