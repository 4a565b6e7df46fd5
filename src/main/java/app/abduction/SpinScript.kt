package app.abduction

import app.arena.EndAction
import app.arena.ScriptArenaActor
import util.DirectionUtils

/**
 * The UFO turns round to the opposite direction and flies one loop that way, then ends.
 */
class SpinScript : ScriptArenaActor("ufo_spin") {
    override fun beforeStart() {
        setActorDirection(DirectionUtils.opposite(arenaActor.direction))
        addPlay(Ufo.flyAnimations[0])
        add(EndAction())
    }
}
