package village

import app.arena.ArenaTarget

/**
 * Walk target at the house door, nav node 2, where the villagers go in and out.
 */
class HomeTarget : ArenaTarget() {
    init {
        setNodeId(2)
    }
}
