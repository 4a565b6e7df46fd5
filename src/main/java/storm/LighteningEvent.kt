package storm

import rs.core.event.Event

/** An event of the storm's lightning about [bolt]. */
class LighteningEvent(type: String, val bolt: Bolt) : Event(type)

/**
 * A lightning bolt: [uin] names it, [index] picks its picture (-1: any), [column] places it across
 * the sky (0 at the left quarter, 1 in the middle, 2 at the right quarter) and [scale] enlarges it.
 */
class Bolt(val uin: String, val index: Int, val column: Int, val scale: Float) {
    override fun toString(): String = uin
}
