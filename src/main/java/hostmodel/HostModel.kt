package hostmodel

import app.location.LocationManager
import yo.lib.mp.model.YoModel

/**
 * The host's view of the model, attached to HostApp by HostLoadTask once the model is loaded.
 */
class HostModel {
    val locationManager: LocationManager
        get() = YoModel.locationManager

    /** Where the host's landscape choices are kept. */
    val storage = HostStorage()

    /** Called by the host once its load is handled: the selection made during the load is applied. */
    fun onLoadFinish() {
        locationManager.apply()
    }
}
