package village

import app.arena.ArenaTarget

/** The village's default target: where a scene's actor walks off to when the scene ends early. */
open class DefaultTarget : ArenaTarget() {
    init {
        // The house's node, where the actors come out and go in, as the skating's own walk off goes.
        nodeId = 2
    }
}
