/*
 * Obtains one LocationInfo from GeoLocationMonitor. The task finishes at once from the monitor's
 * last info when useLastLocation allows it. Otherwise it registers with the monitor and waits for
 * onLocationResult or a timeout error after timeoutMillis. doFinish undoes the timer and the
 * registration.
 */
package app.location

import app.thread.Clock
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import time.Timer

class LocationRequestTask(private val host: GeoLocationMonitor): RsTask() {

    @JvmField
    var locationInfo: LocationInfo? = null

    @JvmField
    var useLastLocation = false
    @JvmField
    var timeoutMillis = 5000L

    /**
     * True when the task finished from cached info; doFinish then skips cleanup because no timer
     * or registration exists.
     */
    private var completedFromCache: Boolean = false
    private var timeoutTimer: Timer? = null

    init {
        name = "GeoLocationRequestTask()"
    }

    private val timeoutListener = object : EventListener<Timer> {

        private fun onTimeout(e: Timer) {
            if (GeoLocationMonitor.debugEnabled) p("GeoLocationMonitor.onTimeOut()")

            val error = RsError("Error", "timeout")

            errorFinish(error)
        }

        override fun onEvent(o: Timer) {
            onTimeout(o)
        }
    }

    private fun requestLocation() {
        val lastLocationInfo = host.getLastLocationInfo()

        if (useLastLocation && lastLocationInfo != null) {
            locationInfo = lastLocationInfo
            completedFromCache = true

            done()
            return
        }

        timeoutTimer = Timer(timeoutMillis, 1).also {
            it.onTick.add(timeoutListener)
            it.start()
        }

        host.addTask(this)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        if (completedFromCache) {
            return
        }

        timeoutTimer?.let {
            it.onTick.remove(timeoutListener)
            it.stop()
            this.timeoutTimer = null
        }

        // Removing the task lets the monitor stop monitoring once no listeners or acquisitions
        // remain.
        host.removeTask(this)
    }

    override fun doStart() {
        Clock.mainThread.checkThread()

        if (GeoLocationMonitor.debugEnabled) p("LocationRequestTask.doStart()")

        requestLocation()
    }

    fun onLocationResult(info: LocationInfo?, error: RsError?) {
        // An error takes precedence. A success may carry null info when the monitor had none
        // cached.
        if (error != null) {
            errorFinish(error)
            return
        }

        locationInfo = info

        done()
    }
}
