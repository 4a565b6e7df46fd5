package village

import app.arena.ArenaTarget
import util.DirectionUtils

/** A free walk target: no fixed spot, the walker takes z and walks on in a random direction. */
class RandomWalkTarget : ArenaTarget() {
    init {
        setUseZ(true)
        setDirection2(DirectionUtils.randomDirection())
    }
}
