package geolocation

import android.location.LocationListener
import rs.core.task.RsTask

/**
 * One fix from a location service: the provider's last known position when it has one, else the
 * next fix. The position goes out on the service's locationSignal, as monitoring fixes do.
 */
class LocationServiceTask(private val service: LocationService) : RsTask() {
    private var pending: LocationListener? = null

    init {
        name = "LocationServiceTask, ${service.provider}"
    }

    override fun doStart() {
        val last = service.lastKnownLocation()
        if (last != null) {
            service.locationSignal.dispatch(last)
            done()
            return
        }
        pending = service.requestSingleFix { location ->
            pending = null
            if (isRunning) {
                service.locationSignal.dispatch(location)
                done()
            }
        }
    }

    override fun doCancel() {
        pending?.let { service.cancelFix(it) }
        pending = null
    }
}
