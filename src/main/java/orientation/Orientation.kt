package orientation

import util.DirectionUtils

/** The direction opposite [direction]. */
fun flip(direction: Int): Int = DirectionUtils.flip(direction)

/** The x step (1 or -1) of [direction]. */
fun deltaX(direction: Int): Float = DirectionUtils.sign(direction)
