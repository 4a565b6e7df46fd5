/*
 * Holds the current location and a WeatherState moment, and publishes a SnackTask through events
 * on each change. update copies in the given state, publishes it, and manages two timers of 60 and
 * 120 seconds. When the 60-second timer fires, the moment returns to live. When the 120-second
 * timer fires, the location switches to "#home" with that place's time zone. Both timer handlers
 * clear the per-kind visibility map before publishing.
 */
package app.timeline

import android.util.SparseIntArray
import host.HostApp
import host.SnackTask
import app.location.LocationInfoCache
import rs.core.event.BooleanSignal
import time.Timer
import time.WeatherState

class MomentController2 {
    companion object {
        private fun applyHome(c: MomentController2, unused: Timer) {
            // Returns early when the location is already home, so no publish happens in that case.
            if (c.location == "#home") return
            c.location = "#home"
            val s = HostApp.instance.model.locationManager.resolveId(c.location)
            // Resolves the "#home" alias to an id, then takes the cached location info's offset as
            // the moment's time zone.
            val info = LocationInfoCache.get(s!!)
            c.visibility.clear()
            c.moment.timeZone = info!!.offset()
            c.moment.setLive(true)
            c.publish()
        }

        private fun resetMoment(c: MomentController2, unused: Timer) {
            c.visibility.clear()
            c.moment.setLive(true)
            c.publish()
        }
    }

    var events = BooleanSignal()

    val moment = WeatherState()

    private val visibility = SparseIntArray()

    private val shortTimer: Timer = Timer(60000L, 1)

    private val longTimer: Timer = Timer(120000L, 1)

    /**
     * homeListener runs resetMoment on the 60-second timer, and resetListener runs applyHome on
     * the 120-second timer.
     */
    private val homeListener: (Timer) -> Unit = { resetMoment(this, it) }

    private val resetListener: (Timer) -> Unit = { applyHome(this, it) }

    var location: String? = "#home"
        private set

    init {
        shortTimer.onTick.add(homeListener)
        longTimer.onTick.add(resetListener)
    }

    private fun publish() {
        val snack = SnackTask(location, moment)
        events.dispatch(snack)
    }

    fun getVisibility(kind: Int): Int {
        return visibility.get(kind, 0)
    }

    fun setVisibility(kind: Int, value: Int) {
        visibility.put(kind, value)
    }

    fun update(location: String?, moment: WeatherState) {
        this.location = location
        this.moment.assign(moment)
        publish()
        // A non-live moment starts the 60-second timer, and a live moment stops that timer if it
        // is running.
        if (!moment.isLive()) {
            shortTimer.start()
        } else if (shortTimer.isRunning) {
            shortTimer.stop()
        }
        // Any location other than "#home", including null, starts the 120-second timer.
        if (location != "#home") {
            longTimer.start()
        } else {
            if (longTimer.isRunning) longTimer.stop()
        }
    }
}
