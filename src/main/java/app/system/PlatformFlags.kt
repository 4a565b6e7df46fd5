package app.system

import device.Device

/** What kind of device the program runs on. */
object PlatformFlags {
    val isTv: Boolean
        get() = Device.isTv()
}
