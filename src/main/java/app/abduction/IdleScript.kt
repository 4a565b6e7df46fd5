package app.abduction

import app.arena.EndAction
import app.arena.ScriptArenaActor

/**
 * The UFO idles where it is: it plays each of its fly animations once, then ends.
 */
class IdleScript : ScriptArenaActor("ufo_idle") {
    override fun beforeStart() {
        for (animation in Ufo.flyAnimations) {
            addPlay(animation)
        }
        add(EndAction())
    }
}
