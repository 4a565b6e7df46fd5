/*
 * Base for one named spine slot of a house, which redraws from its room light. attach subscribes
 * to the light's change event, redraws at once, and then calls onActivated. Each later change
 * redraws the slot again until detach unsubscribes and calls onExit. A redraw sets the attachment
 * first and then tints the slot.
 */
package app.village.house

import geometry.Point2
import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent

abstract class SlotPart(val slotName: String) {

    /**
     * This is set by Room.addChild, and reading it before that throws.
     */
    lateinit var  room: Room

    val house: HouseActor
        get() = room.house

    /**
     * Keeping one listener instance lets remove match the earlier add.
     */
    private val changeListener = object: EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refresh()
        }
    }

    protected abstract fun updateAttachment()

    protected open fun onExit() {

    }
    protected open fun onActivated() {

    }

    protected open fun onTouch(e: PointerEvent): Boolean {
        return false
    }

    open fun hitTest(pGlobal: Point2): Boolean {
        return false
    }

    fun dispatchTouch(e: PointerEvent): Boolean {
        return onTouch(e)
    }

    fun update() {
        refresh()
    }

    private fun refresh() {
        updateAttachment()

        applySlotColor()
    }

    fun detach() {
        room.transitions.changeEvent.remove(changeListener)
        onExit()
    }

    fun attach() {
        room.transitions.changeEvent.add(changeListener)
        refresh()
        onActivated()
    }

    fun applySlotColor() {
        // The slot is tinted only while the light is on, and gets null otherwise.
        val color = if(room.transitions.lightOn) house.getColorTransform3() else null
        house.spine.setSlotColorTransform(slotName, color)
    }
}
