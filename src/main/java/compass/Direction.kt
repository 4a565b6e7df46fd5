package compass

import util.DirectionUtils

/** Facings by the compass: an actor's direction picked for a ride or a walk. */
object Direction {
    /** Left or right, with even odds. */
    fun randomDirection(): Int = DirectionUtils.randomDirection()
}
