package yo.lib.mp.model.moment

import app.thread.Clock
import rs.core.thread.ThreadController
import time.WeatherState

/**
 * Changes a moment on the user's behalf. goLive() returns the moment to the current time on the
 * thread's next turn (after the time line has started scrolling to now); until then the live
 * transition is pending.
 */
class MomentController(val moment: WeatherState) {
    private val thread: ThreadController = Clock.threadController
    private var liveTransitionPending = false
    private var disposed = false

    fun goLive() {
        if (liveTransitionPending) return
        liveTransitionPending = true
        thread.post {
            if (!liveTransitionPending) return@post
            liveTransitionPending = false
            if (disposed) return@post
            moment.setLive(true)
            moment.apply()
        }
    }

    fun isLiveTransitionPending(): Boolean = liveTransitionPending

    fun dispose() {
        disposed = true
    }

    /** The moment's time in its place's local time, ms; setting it moves the moment there at once. */
    var instantLocalTimeMs: Long
        get() = moment.localTime
        set(value) {
            moment.setGmt(time.Clock.shiftByHours(value, -moment.timeZone))
            moment.apply()
        }

    /** Drops a pending live transition. */
    fun cancel() {
        liveTransitionPending = false
    }

    /** Sets the moment to [value] at once, dropping a pending live transition. */
    fun setInstantMoment(value: WeatherState) {
        cancel()
        moment.assign(value)
        moment.apply()
    }
}
