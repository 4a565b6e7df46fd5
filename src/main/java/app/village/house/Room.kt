/*
 * Groups the slot parts of one house around a shared RoomLight. activate gives the light the house
 * context, starts it, and then attaches each part. disposeAll stops the light and detaches them.
 */
package app.village.house

import app.landscape2.RoomLight

class Room(val house: HouseActor, val kind: Int) {

    val transitions = RoomLight()
    val children = ArrayList<SlotPart>()

    companion object {
        fun create(house: HouseActor): Room {
            val room = Room(house, 1)
            room.transitions.setChance(0.6f, 1500000L)
            return  room
        }
    }

    fun addChild(child: SlotPart) {
        // Parts reach their house and light only through room, so this must be set before attach.
        child.room = this
        children.add(child)
    }

    fun disposeAll() {
        transitions.stop()
        for (child in children) {
            child.detach()
        }
    }

    fun refreshChildren() {
        for (child in children) {
            child.update()
        }
    }

    fun activate() {
        transitions.landscapeContext = house.context
        transitions.start()
        for (child in children) {
            child.attach()
        }
    }
}
