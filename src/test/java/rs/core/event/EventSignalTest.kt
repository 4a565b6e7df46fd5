/*
 * Checks that a BooleanSignal delivers a dispatched event only to listeners still added, and that
 * dispatch marks the event as dispatched.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventSignalTest {
    @Test
    fun dispatchReachesListenersButNotRemovedOnes() {
        val signal = BooleanSignal()
        val received = mutableListOf<String>()
        val kept = EventListener<Event> { received.add("kept " + it.type) }
        val removed = { e: Event -> received.add("removed " + e.type) }
        signal.add(kept)
        signal.add(removed)
        // Removal uses the same lambda instance that was given to add.
        signal.remove(removed)

        val event = Event("change")
        signal.dispatch(event)

        assertEquals(listOf("kept change"), received)
        assertTrue(event.myIsDispatched)
    }
}
