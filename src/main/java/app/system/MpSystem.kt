package app.system

import android.os.Build
import device.Device

/** The system the program runs on, as the support report describes it: platform, screen, versions and device. */
object MpSystem {
    fun isAndroid(): Boolean = true

    fun isIos(): Boolean = Device.isIos()

    fun sdkInt(): Int = Build.VERSION.SDK_INT

    fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    /** Pixels per dp of the display. */
    fun density(): Float = Device.density

    /** Dots per inch of the display. */
    fun dpi(): Float = Device.getDpi()

    fun screenWidth(): Int = Device.screenWidth().toInt()

    fun screenHeight(): Int = Device.screenHeight().toInt()

    fun manufacturer(): String = Device.getManufacturer()

    fun deviceModel(): String = Device.getModel()

    fun appVersion(): String = Device.versionName() ?: ""

    /** The application's label. */
    fun appName(): String {
        val context = SystemContext.requireInstance().appContext
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
