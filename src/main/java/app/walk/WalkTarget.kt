package app.walk

import app.arena.ArenaTarget
import app.village.house.Kennel

/** Walk targets named by the village's scenes. */
object WalkTarget {
    /** The dog's place in front of its kennel, the end of its walk from the kennel's spot. */
    class CultureScript : ArenaTarget(Kennel.walkBounds.x, Kennel.walkBounds.y) {
        init {
            setDirection2(2)
        }
    }
}
