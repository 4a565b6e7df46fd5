package platform

/** Whether the program may read the device's position. */
object LocationPermissions {
    fun isGranted(): Boolean = device.Device.hasLocationPermission()
}
