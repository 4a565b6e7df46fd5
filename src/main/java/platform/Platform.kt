package platform

import distribution.Edition
import android.content.SharedPreferences
import app.system.SystemContext
import java.util.Calendar
import java.util.TimeZone
import helpers.RuStoreHelper

/** The host platform: the build's distribution, its servers and its stored preferences. */
object Platform {
    /** A calendar in GMT, the zone of the program's time values, set to now. */
    fun calendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    /** The main thread's queue. */
    fun dispatcher(): rs.core.thread.ThreadController = app.thread.Clock.mainThread

    /** Today, in days since 1970 (GMT). */
    fun currentDay(): Long = time.Clock.now() / time.Clock.DAY

    /** A hand-held device that is not a tablet. */
    val isPhone: Boolean
        get() = device.Device.isPhone()

    /** Set at start-up from the build's distribution. */
    lateinit var store: Store

    /** The name of the process the program runs in, set at start-up. */
    var processName = ""

    /** The application's shared preferences. */
    @JvmStatic
    val prefs: SharedPreferences
        get() = SystemContext.requireInstance().getPreferences()

    /** The root domain of the program's servers: the one the user picked, else the default. */
    @JvmStatic
    val domain: String
        get() = prefs.getString("userRootDomain", null) ?: "server.example"

    private val locationService = LocationService()

    /** The platform's location service. */
    @JvmStatic
    fun locationService(): LocationService = locationService

    /** The build takes payments through RuStore rather than Play. */
    @JvmStatic
    fun usesRustoreBilling(): Boolean = store == Store.RUSTORE

    /** RuStore billing can be used here: the RuStore app is installed on the device. */
    @JvmStatic
    fun isRustoreBillingAvailable(): Boolean = RuStoreHelper.isInstalled(SystemContext.requireInstance().appContext)

    /** Whether host activities hide the system bars (immersive mode); set at start-up, off by default. */
    var isImmersiveModeEnabled = false

    /** The edition of this build, set at start-up. */
    lateinit var edition: Edition

    /** The free edition shows ads. */
    @JvmStatic
    fun hasAds(): Boolean = edition == Edition.FREE

    /** Google Play services can be used: every store but Huawei's, whose devices lack them. */
    @JvmStatic
    fun hasServices(): Boolean = store != Store.HUAWEI

    /** A build for the Russian market: the one distributed through RuStore. */
    fun isRussianBuild(): Boolean = store == Store.RUSTORE

    /** A store whose in-app rating flow the program uses (Google Play). */
    fun isSupportedPlatform(): Boolean = store == Store.PLAY_STORE

    /** The radar map can be shown: it needs the store's map services. */
    fun isRadarAvailable(): Boolean = hasServices()

    fun getServerDomain(): String = domain

    /** Weather alerts come with the forecast on every store. */
    fun isAlertsEnabled(): Boolean = true

    /** The alarm clock (AlarmListActivity) is part of the program. */
    fun isAlarmSupported(): Boolean = true

    /** Ad consent is not asked for: a build that shows no ads. */
    fun isConsentDisabled(): Boolean = !hasAds()

    /** The lifetime licence is sold in the app: through RuStore billing, where the build takes payments through RuStore. */
    fun isLifetimePurchaseAllowed(): Boolean = usesRustoreBilling()

    /** In-app purchases need a store billing service (none on Huawei builds). */
    fun isIapSupported(): Boolean = hasServices()
}
