package windowlights

import kotlin.random.Random

/** Numbers the window groups of the buildings' window-light sprites: each group switches as one. */
object SpriteIds {
    private var next = 0

    /** A new group. */
    fun nextId(): Int = next++

    /** One of the groups so far, picked at random (a new one when there is none): its windows switch with that group's. */
    fun randomId(): Int = if (next == 0) nextId() else Random.nextInt(next)

    /** A group of its own, apart from those picked at random so far. */
    fun randomAltId(): Int = nextId()
}
