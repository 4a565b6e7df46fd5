package interior

import app.house3.House
import app.house3.NightWindow
import app.house3.Room

/** Builds a house's rooms by name: each room lights its windows (night windows of the house's tree) at night. */
class HouseBuilder(private val house: House) {
    /** A new room named after its first window. */
    fun addRoom(name: String): Room = house.roomFactory.createNamed(name)

    /** The room of that name, made when it is not there yet. */
    fun getRoom(name: String): Room = house.rooms.firstOrNull { it.name == name } ?: addRoom(name)

    /** Adds the window [windowName] to [room]: it lights with the room. */
    fun link(room: Room, windowName: String) {
        room.addChild(NightWindow(room, windowName))
    }
}
