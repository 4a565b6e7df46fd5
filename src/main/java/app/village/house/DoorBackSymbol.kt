/*
 * Switches the door_back slot between its night and day attachments, depending on whether the room
 * light is on.
 */
package app.village.house

open class DoorBackSymbol : SlotPart("door_back") {

    override fun updateAttachment() {
        val lightOn = room.transitions.lightOn
        house.spine.setAttachment(slotName, if(lightOn) "door_back_night" else "door_back_day")
    }

    companion object {
    }
}
