package location

import app.location.LocationRequestTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent

/**
 * Finds where the device is: runs [locationRequest] and finishes with it, with its error. With
 * [cancelUnfinishedRequests], cancelling this task cancels the request still running.
 */
class GeoLocationRequestTask(val locationRequest: LocationRequestTask) : RsTask() {
    var cancelUnfinishedRequests = false

    private val finishHandler: (TaskEvent) -> Unit = { onRequestFinish() }

    override fun doStart() {
        locationRequest.onFinishSignal.addOnce(finishHandler)
        locationRequest.start()
    }

    override fun doCancel() {
        locationRequest.onFinishSignal.remove(finishHandler)
        if (cancelUnfinishedRequests && locationRequest.isRunning) locationRequest.cancel()
    }

    private fun onRequestFinish() {
        if (!isRunning) return
        val e = locationRequest.error
        if (e != null) errorFinish(e) else done()
    }
}
