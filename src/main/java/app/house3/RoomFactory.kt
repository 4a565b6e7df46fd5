/*
 * Builds rooms for one house; every creator except createRoom and createDefaultRoom goes through
 * createNamed. A named room gets a NightWindow child, and every room joins the house's list
 * through the Room constructor.
 */
package app.house3

class RoomFactory(val house: House) {
    companion object

    fun create(id: String?) = createNamed(id)

    fun createNamed(name: String?): Room {
        val room = createDefaultRoom()
        room.name = name
        if (name != null) {
            room.addChild(NightWindow(room, name))
        }
        return room
    }

    fun createDefaultRoom(): Room {
        val room = Room(house, 1)
        // Every factory room is type 1, so House re-randomizes its schedule; 1500L * 1000 is
        // 1,500,000.
        room.view.setChance(.6f, 1500L * 1000)
        return room
    }

    /** A named room with its night window. */
    fun createWindow(name: String?) = createNamed(name)

    fun createPlain(name: String?) = createNamed(name)

    fun createRoom(): Room = createDefaultRoom()

    fun addWindow(room: Room, name: String) {
        room.name = name
        room.addChild(NightWindow(room, name))
    }
}
