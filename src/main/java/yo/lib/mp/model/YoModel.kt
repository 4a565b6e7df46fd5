package yo.lib.mp.model

import app.location.LocationManager
import rs.core.task.CompositeTask
import rs.core.task.TaskAsyncAccess
import yo.core.options.Options
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.BillingServiceFactory

/**
 * The program's model: its options and the parts of the model built on them. loadTask loads what
 * the model needs before the program uses it.
 */
object YoModel {
    @JvmStatic
    val options: Options = Options()

    /** The season the debug tools force on the main moment; null for the real season. */
    @JvmStatic
    var debugSeasonId: String? = null

    /** The weather the debug tools force on the main moment. */
    @JvmStatic
    val debugWeather: DebugWeather by lazy { DebugWeather() }

    /** The appdata files kept on this device. */
    @JvmStatic
    val appdataRepo: yo.lib.mp.model.appdata.AppdataRepository by lazy { yo.lib.mp.model.appdata.AppdataRepository() }

    /** The user's locations: home and selected. */
    @JvmStatic
    val locationManager: LocationManager by lazy { LocationManager() }

    /** Remote config parameters. */
    @JvmStatic
    val remoteConfig: YoRemoteConfig by lazy { YoRemoteConfig() }

    /** The billing state: purchase, coupons, products. */
    @JvmStatic
    val billingModel: BillingModel by lazy { BillingModel() }

    /** The user's licence, from the billing model. */
    @JvmStatic
    val licenseManager: LicenseManager by lazy { LicenseManager(billingModel) }

    /** Connects the billing model to the store's billing service. */
    @JvmStatic
    val billingController: BillingController by lazy { BillingController() }

    /** Creates the billing services; set by the host before billingController starts. */
    @JvmStatic
    var billingServiceFactory: BillingServiceFactory? = null

    /** Loads the model: the options, and the home location's info (cache, database, server). */
    @JvmStatic
    val loadTask: CompositeTask by lazy {
        val task = CompositeTask()
        // One after the other: the home location's server address comes from the options.
        options.loadTask?.let { task.add(it, false, "successive") }
        locationManager.createHomeLoadTask()?.let { task.add(it, false, "successive") }
        task
    }

    /** Which landscape each location shows. */
    @JvmStatic
    val landscapeManager: LandscapeManager by lazy { LandscapeManager() }

    /** Advertising: ad networks, consent, the banner, interstitial, app-open, native and rewarded ads. */
    @JvmStatic
    val ad: YoAdvertising by lazy { YoAdvertising() }

    /** Tells when an options save has finished. */
    @JvmStatic
    val saveWatcher: OptionsSaveWatcher by lazy { OptionsSaveWatcher(options) }

    /** Starts the model's work once the host is loaded: the billing connection. */
    @JvmStatic
    fun start() {
        billingController.start()
    }

    /** Readiness of a screen that the system may start on its own: the host load, which loads this model. */
    @JvmStatic
    fun buildAsyncAccess(): TaskAsyncAccess = host.HostApp.hostReadiness

    /** The radar: its server's capabilities and authentication. */
    @JvmStatic
    val radar: yo.lib.mp.model.radar.RadarModel by lazy { yo.lib.mp.model.radar.RadarModel() }

    /** The landscape showcase of the landscape server. */
    @JvmStatic
    val showcaseRepo: yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository by lazy { yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository() }
}
