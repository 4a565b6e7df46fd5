package village

import app.arena.ArenaTarget

/** A target on the village's arena that the two-character scenes walk their actors to when they drop out. */
open class VillageTarget : ArenaTarget() {
    init {
        // The house's node, where the actors come out and go in, as the skating's own walk off goes.
        nodeId = 2
    }
}
