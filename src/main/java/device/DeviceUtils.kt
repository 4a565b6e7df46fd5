package device

import android.content.Context
import android.os.PowerManager
import app.system.SystemContext

/** The device's display state, as the screensaver asks it. */
object DeviceUtils {
    /** Whether windows hide the system bars: on TVs, whose screens have none to show. */
    fun isFullscreen(): Boolean = Device.isTv()

    /** Whether the device saves power (battery saver on). */
    fun isLowPowerMode(): Boolean {
        val context = SystemContext.requireInstance().appContext
        return (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    }
}
