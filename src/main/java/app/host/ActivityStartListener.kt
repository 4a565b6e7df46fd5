/*
 * Dispatches startSignal on each activity start, but only after setReady(true); a start that
 * happened earlier is replayed when readiness arrives, and onDestroy drops all listeners.
 */
package app.host

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.core.event.EventSignal

internal class ActivityStartListener(private val lifecycle: Lifecycle) : DefaultLifecycleObserver {

    val startSignal: EventSignal = EventSignal()
    private var ready = false

    fun setReady(value: Boolean) {
        // True only on a false-to-true change, so repeated setReady(true) calls never fire twice.
        val firesStart = ready != value && value
        ready = value
        if (firesStart && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            startSignal.dispatch()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (!ready) return
        startSignal.dispatch()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        startSignal.removeAll()
    }

}
