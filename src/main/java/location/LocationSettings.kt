package location

import android.location.LocationManager

/** Settings of the device location service. */
object LocationSettings {
    @JvmField
    var isDebug = false

    @JvmField
    var isTesting = false

    /** The location provider used when the options name none. */
    @JvmStatic
    fun getDefaultServiceId(): String = LocationManager.NETWORK_PROVIDER
}
