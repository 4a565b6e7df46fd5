package houses

import app.house3.House
import app.house3.RoomFactory

/**
 * A house of a town street: a house with rooms, whose subclass builds its windows when it starts
 * through the builder of its scene.
 */
open class HouseBase(path: String, distance: Float) : House(path, distance) {
    /** The house itself is the scene its windows are built in. */
    fun scene(): HouseBase = this

    fun builder(): RoomFactory = roomFactory
}
