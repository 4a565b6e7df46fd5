package device

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewConfiguration
import app.system.SystemContext

/**
 * Facts about the device the program runs on: its kind, screen, memory and maker, read from the
 * application context's resources and services; and the device services the program calls.
 */
object Device {
    private val context: Context
        get() = SystemContext.requireInstance().appContext

    /** The device, as Java-style callers name it. */
    @JvmStatic
    val s_instance: Device
        get() = this

    private val metrics: DisplayMetrics
        get() = context.resources.displayMetrics

    private val configuration: Configuration
        get() = context.resources.configuration

    private val uiModeType: Int
        get() = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK

    private val screenSize: Int
        get() = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    /** Pixels per dp. */
    @JvmStatic
    val density: Float
        get() = metrics.density

    /** Physical pixels per inch across the screen. */
    @JvmStatic
    val densityX: Float
        get() = metrics.xdpi

    /** Physical pixels per inch down the screen. */
    @JvmStatic
    val densityY: Float
        get() = metrics.ydpi

    /** Pixels a touch may move before it counts as a drag. */
    @JvmStatic
    val touchSlop: Int
        get() = ViewConfiguration.get(context).scaledTouchSlop

    /** A low-RAM device, where costly effects are left out. */
    @JvmStatic
    val isLimited: Boolean
        get() = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    @JvmStatic
    val isExtraLargeScreen: Boolean
        get() = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE

    /** The screen's density in dots per inch. */
    @JvmStatic
    fun getDpi(): Float = metrics.densityDpi.toFloat()

    @JvmStatic
    fun screenWidth(): Float = metrics.widthPixels.toFloat()

    @JvmStatic
    fun screenHeight(): Float = metrics.heightPixels.toFloat()

    @JvmStatic
    fun getDpWidth(): Float = metrics.widthPixels / metrics.density

    /** The density scale (1 at 160 dpi), under the names the street's dog and carriage read. */
    @JvmStatic
    fun getDpiScale(): Float = metrics.density

    @JvmStatic
    fun dpScale(): Float = metrics.density

    /** The device itself, for callers that reach it as an instance. */
    val instance: Device get() = this

    /** The shorter side of the screen, px. */
    fun smallSide(): Float = minOf(screenWidth(), screenHeight())

    /** The longer side of the screen, px. */
    fun largeSide(): Float = maxOf(screenWidth(), screenHeight())

    /** The screen's diagonal, inches. */
    fun diagonalInches(): Double =
        Math.hypot((metrics.widthPixels / metrics.xdpi).toDouble(), (metrics.heightPixels / metrics.ydpi).toDouble())

    @JvmStatic
    fun isScreenInfoAvailable(): Boolean = metrics.widthPixels > 0 && metrics.heightPixels > 0

    /** The smaller side of the screen is at least 600 dp. */
    @JvmStatic
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isTv(): Boolean = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /** Docked in a desk stand, used like a desktop. */
    @JvmStatic
    fun isDesktop(): Boolean = uiModeType == Configuration.UI_MODE_TYPE_DESK

    /** Held in the hand: not a TV and not on a desk. */
    @JvmStatic
    fun isMobile(): Boolean = !isTv() && !isDesktop()

    @JvmStatic
    fun isPhone(): Boolean = isMobile() && !isTablet()

    /** Native ad popups (dialogs over the window) are not shown on a TV. */
    @JvmStatic
    fun canShowNativePopup(): Boolean = !isTv()

    /** Android, never iOS. */
    @JvmStatic
    fun isIos(): Boolean = false

    /** Android screens go back through the Up button in their header. */
    @JvmStatic
    fun usesUpNavigation(): Boolean = true

    /** Android puts a header's secondary button after the title, not before it. */
    @JvmStatic
    fun isSecondaryButtonLeading(): Boolean = false

    @JvmStatic
    fun isSmallScreen(): Boolean = screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL

    @JvmStatic
    fun isLargeScreen(): Boolean = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun getTotalMemory(): Long = Runtime.getRuntime().totalMemory()

    @JvmStatic
    fun getFreeMemory(): Long = Runtime.getRuntime().freeMemory()

    @JvmStatic
    fun getMaxMemory(): Long = Runtime.getRuntime().maxMemory()

    @JvmStatic
    fun collectGarbage() {
        Runtime.getRuntime().gc()
    }

    /** The program's heap and the device's memory, in MB, for a debug print. */
    @JvmStatic
    fun memoryInfo(): String {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        val mb = 1024 * 1024
        return "heap: total=${getTotalMemory() / mb}, free=${getFreeMemory() / mb}, max=${getMaxMemory() / mb}; " +
            "device: available=${info.availMem / mb}, total=${info.totalMem / mb}, low=${info.lowMemory}"
    }

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER

    @JvmStatic
    fun getModel(): String = Build.MODEL

    /** The program's version name as installed. */
    @JvmStatic
    fun versionName(): String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @JvmStatic
    fun hasLocationPermission(): Boolean =
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** A location provider (GPS or network) is switched on. */
    @JvmStatic
    fun isLocationEnabled(): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Opens the address in the browser or the app that handles it. */
    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Whether the engine's renderer draws through a GL context, so it waits for one before drawing. */
    @JvmStatic
    fun requiresGlContext(): Boolean = true

    /** The screen is on (the device is interactive). */
    @JvmStatic
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).isInteractive

    /** The device is a Firebase Test Lab device. */
    @JvmStatic
    fun isTestDevice(): Boolean =
        android.provider.Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"

    /** Guides and tutorials are left out on test devices, where no person follows them. */
    @JvmStatic
    fun isTutorialDisabled(): Boolean = isTestDevice()

    /** The user has answered the ads consent form: its TCF consent string is stored in the default preferences. */
    @JvmStatic
    fun isConsentAccepted(): Boolean =
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null) != null

    /** Weather can be reported from this device: a touch device, not a TV. */
    @JvmStatic
    fun isWeatherReportAvailable(): Boolean = !isTv()

    /** The program's version code as installed; -1 when it cannot be read. */
    @JvmStatic
    fun getAppVersionCode(): Long = try {
        androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }

    /** Screen on and off broadcasts can be received (by a receiver registered at run time, on every Android version). */
    @JvmStatic
    val isScreenReceiverSupported: Boolean = true

    /** The drag distance, px, that moves the time of a landscape by five hours: the screen's width. */
    val scrollScale: Float
        get() = metrics.widthPixels.toFloat()

    /** Time without touches after which a view counts as left alone, ms. */
    const val idleTimeoutMs = 5000L

    /** Paid content unlocked on this device as a whole (a promotion build); no such unlock here. */
    fun isPaidContentUnlocked(): Boolean = false

    /** Sharing is off where no share sheet exists (TV). */
    fun isShareDisabled(): Boolean = isTv()

    /** Ads are shown only by builds that carry them. */
    fun canShowAds(): Boolean = platform.Platform.hasAds()

    /** Reports a problem the user does not see. */
    fun reportError(message: String) = errors.ErrorReporter.report(message)
}
