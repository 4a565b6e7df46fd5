package device

import android.os.Build

/** A one-line description of the device, for the debug log. */
object DeviceInfo {
    fun dump(): String =
        "manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}, abi=${Build.SUPPORTED_ABIS.joinToString()}"
}
