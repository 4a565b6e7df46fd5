/*
 * Shows one window of a room: a day or night frame and, when lit, a light attachment, using
 * "winter_" variants in winter. A tap toggles the room light through its transitions override and
 * plays a switch sound panned by where the house stands. Taps and hit tests are accepted only
 * while the room is dark.
 */
package app.village.house

import geometry.Point2
import rs.core.log
import rs.lib.mp.pixi.PointerEvent

open class WindowLightSlot(slotName: String, private val lightName: String) : SlotPart(slotName) {
    companion object

    private fun resolveLightName(): String {
        // A light name L becomes "winter_L" only while the season id is "winter".
        return if (isWinter()) "winter_" + lightName else lightName
    }

    private fun isWinter() = room.house.context.seasonId == "winter"


    private fun updatePan(value: Boolean) {
        val context = house.context
        val sm = context.soundManager ?: return
        val ls = house.getLandscape()
        // The x of the house's top-centre in landscape coordinates, divided by timeSlot, maps
        // 0..timeSlot onto -1..1; a house centred at half of timeSlot pans to 0.
        val pan = ls.globalToLocal(house.localToGlobal(Point2(house.width / house.scale / 2f, 0f))).x / house.getLandscape().timeSlot * 2 - 1
        log("house pan=$pan")
        sm.play("core/" + "light_switch", 0.1f, pan, 0)
    }

    override fun updateAttachment() {
        val on = room.transitions.lightOn
        // A slot named "window_3" yields suffix "3", so its frame becomes "window_night_3" or
        // "window_day_3".
        val suffix: String = slotName.substringAfterLast("_")
        house.spine.setAttachment(slotName, (if (on) "window_night_" else "window_day_") + suffix)
        val lightName = if (isWinter()) resolveLightName() else this.lightName
        val value = if (on) lightName else ""
        // The light attachment sits on the slot named by the unprefixed lightName, and is emptied
        // when the room is off.
        house.spine.setAttachment(this.lightName, value)
    }

    override fun onTouch(e: PointerEvent): Boolean {
        if (hitTest(Point2(e.localX, e.localY))) {
            val value = !room.transitions.lightOn
            updatePan(value)
            // The override flips whatever the current state is, so each tap turns the light the
            // other way.
            room.transitions.setOverride(value)
            return true
        }
        return false
    }

    override fun hitTest(pGlobal: Point2): Boolean {
        // In daylight the window ignores taps, so HouseActor falls through to the next slot.
        if (!room.transitions.isDark()) {
            return false
        }
        val rect = house.spine.getSlotBounds(slotName)
        // The slot rectangle is grown by 16 units on each side to give a larger touch target.
        rect.inflate(16f)
        val point = house.globalToLocal(pGlobal)
        return rect.contains(point.x, point.y)
    }
}
