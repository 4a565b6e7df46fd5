/*
 * Keeps navigation items as a stack whose top is the last list element. putItem skips an item
 * equal to the current top, so repeated entries collapse into one. popItem removes the top and
 * dispatches a BackStackChangedEvent on events carrying the new top, or null when the stack
 * becomes empty. clear, putItem and popItem check that they run on the main thread.
 */
package app.ui2

import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.p
import app.thread.Clock
import java.util.LinkedList

class YoBackStack {

    /**
     * Items compare equal by type string alone; subclasses add their own fields on top.
     */
    abstract class BackStackItem(private var type: String) {
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }
            if (type != (other as BackStackItem).type) {
                return false
            }
            return true
        }

        override fun toString(): String {
            return type
        }
    }

    class LocationSelectItem(var locationId: String) : BackStackItem("location") {
        init {
            checkNotNull(locationId) { "locationId can't be null" }
        }

        /**
         * Location items also need the same id, so "location" items for "gn:1" and "gn:2" differ.
         */
        override fun equals(other: Any?): Boolean {
            if (!super.equals(other)) {
                return false
            }
            if (other !is LocationSelectItem) {
                return false
            }
            if (locationId != other.locationId) {
                return false
            }
            return true
        }

        override fun toString(): String {
            var result = super.toString()
            // Produces text such as "location, location=gn:1".
            result += String.format(", location=%s", locationId)
            return result
        }
    }

    class BackStackChangedEvent(var item: BackStackItem?) : Event(Event.eventType) {
    }

    private val items = LinkedList<BackStackItem>()

    var events = BooleanSignal()

    fun clear() {
        Clock.mainThread.checkThread()
        p("YoBackStack", "clear")
        items.clear()
    }

    fun putItem(item: BackStackItem) {
        Clock.mainThread.checkThread()
        val before = items.size
        p("YoBackStack", "putItem: $item")
        // Pushing [A, B] then B again leaves [A, B]; only the top is compared, so A can still be
        // pushed again.
        if (!items.isEmpty() && items[items.size - 1] == item) {
            return
        }
        items.add(item)
        p("YoBackStack", "putItem: items before $before, ${items.size}")
    }

    /**
     * returns true if item was popped, otherwise false
     */
    fun popItem(): Boolean {
        Clock.mainThread.checkThread()
        p("YoBackStack", "popItem: count=" + items.size)
        if (items.isEmpty()) {
            return false
        }
        // After the removal, the new top (or null) is what listeners receive.
        items.removeAt(items.size - 1)
        val newItem: BackStackItem?
        newItem = if (items.isEmpty()) {
            null
        } else {
            items[items.size - 1]
        }
        val event = BackStackChangedEvent(newItem)
        events.dispatch(event)
        return true
    }

    fun removeBottomItem() {
        p("YoBackStack", "removeBottomItem")
        // Removes the oldest item without a thread check or an event; on an empty stack LinkedList
        // throws IndexOutOfBoundsException.
        items.removeAt(0)
    }

    /**
     * Peeks at the top without removing it; null when empty.
     */
    val newStack: BackStackItem?
        get() = if (items.isEmpty()) null else items[items.size - 1]

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    companion object
}
