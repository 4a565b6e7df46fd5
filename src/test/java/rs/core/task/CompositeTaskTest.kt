/*
 * Checks how CompositeTask runs its children on the main looper. Successive children run in order,
 * a child error ends the whole composite, and a skip-error child does not. TimeoutTask is also
 * shown ending an overlong child. runLooper moves the Robolectric main looper's clock, so
 * elapsed-time tasks finish without real waiting.
 */
package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.RsError
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {
    private fun runLooper(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun runsChildrenToTheirFinishAndCallsListeners() {
        val composite = CompositeTask()
        val first = ElapsedTimeTask(100)
        val second = ElapsedTimeTask(50)
        val finished = mutableListOf<RsTask>()
        first.onFinishSignal.add { finished.add(first) }
        second.onFinishSignal.add { finished.add(second) }
        var compositeFinishes = 0
        composite.onFinishSignal.add { e: TaskEvent -> assertTrue(e.task === composite); compositeFinishes++ }

        // "successive" makes second start only after first finishes, so its 50 ms count from about
        // 100 ms.
        composite.add(first, false, "successive")
        composite.add(second, false, "successive")
        composite.start()
        // At 120 ms first (100 ms) is done, but second has run only about 20 of its 50 ms.
        runLooper(120)
        assertEquals(listOf<RsTask>(first), finished)
        assertFalse(second.isFinished)

        // By 220 ms second is done, and the composite finishes exactly once, with no error.
        runLooper(100)
        assertEquals(listOf<RsTask>(first, second), finished)
        assertTrue(composite.isFinished)
        assertNull(composite.error)
        assertEquals(1, compositeFinishes)
    }

    @Test
    fun childErrorFinishesTheCompositeWithIt() {
        val composite = CompositeTask()
        val failing = ImmediateTask()
        val other = ElapsedTimeTask(1000)
        composite.add(failing)
        composite.add(other)
        composite.start()

        val error = RsError("error", "Error")
        // The failing child's error becomes the composite's own error, the same instance, and the
        // other child is cancelled.
        failing.errorFinish(error)
        runLooper(10)

        assertTrue(composite.isFinished)
        assertTrue(composite.error === error)
        assertTrue(other.isCancelled)
    }

    @Test
    fun skipErrorChildDoesNotFailTheComposite() {
        val composite = CompositeTask()
        val failing = ImmediateTask()
        // true marks this child's error as skipped, so the composite finishes without an error.
        composite.add(failing, true)
        composite.start()
        failing.errorFinish(RsError("error", "Error"))
        runLooper(10)

        assertTrue(composite.isFinished)
        assertNull(composite.error)
    }

    @Test
    fun timeoutFinishesWhenTheChildTakesTooLong() {
        val task = TimeoutTask(100, ElapsedTimeTask(1000))
        task.start()
        // At 150 ms the 100 ms limit has passed while the child still needs 1000 ms; timing out
        // sets timedOut, not error.
        runLooper(150)

        assertTrue(task.isFinished)
        assertTrue(task.timedOut)
        assertNull(task.error)
    }
}
