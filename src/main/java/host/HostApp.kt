/*
 * Serves as the process-wide host: it configures the shared libraries and platform hooks, then
 * loads the model and starts background services. initialize() runs first: it sets platform info,
 * runs a NaN sanity test and, only if that passes, runs initApplication(). The heavier startup
 * happens later in onHostLoaded(), the finish callback of a single lazily created HostLoadTask.
 * readyGate, hostReadiness, whenReady() and runWhenReady() all wait on that same task. After
 * loading, the object tracks screen on/off, started activities, orientation and night mode, and
 * exposes each change as an EventSignal or listener callback.
 */
package host

import activities.ActivityRegistry
import activities.Navigation
import activityui.ActivityUi
import app.sylefen.AdmobAppOpenOwner
import app.sylefen.AdmobInterstitialOwner
import app.sylefen.AdmobRewardedVideoOwner
import app.sylefen.AndroidAdvertisingHolder
import ads.adapters.AdNetworkFactory
import alarm.AlarmController
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import apphost.ActivityUiFactory
import apphost.AppHost
import apphost.LandscapeLoaderFactory
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import concurrent.NamedExecutor
import concurrent.ThreadConfig
import rs.core.thread.MainThreadController
import config.ConfigurationUtil
import deskclock.AlarmProvider
import device.Device
import devtools.DebugTools
import app.display.ScaleFactor
import distribution.Edition
import platform.Platform
import platform.Store
import executor.AndroidNamedExecutor
import feedback.FeedbackService
import generated.LocaleRawResources
import hostmodel.HostLoadTask
import hostmodel.HostModel
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import landscape.LandscapeLoader
import locale.LocaleLoadTask
import locale.LocaleLoader
import i18n.Localizer
import locale.LocaleResources
import location.LocationSettings
import app.logging.Logger
import notification.OngoingNotificationController
import permission.AndroidStoragePermissions
import platform.AppContext
import platform.AppLifecycle
import debug.DebugFlags
import platform.MpContext
import platform.HostReadyGate
import action.Action
import render.Renderer
import res.LibDrawables
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskAsyncAccess
import rs.core.task.TaskEvent
import saf.AndroidDocumentAccess
import app.host.BaseFragment
import app.host.TaskHostActivity
import session.SessionController
import settings.NotificationSettings
import storage.StorageAccess
import system.DebugSettings
import app.system.SystemContext
import system.SystemFeatures
import temperature.TemperatureLeapController
import texture.TextureLoader
import time.Clock
import logging.Log
import time.Timer
import analytics.Analytics
import tracking.CrashReporter
import tracking.Crashlytics
import ui.LandscapeLoaderRegistry
import app.ui2.MainFragment
import update.InAppUpdate
import util.Strings
import weather.WeatherBackgroundWork
import widget.WidgetSelectionController
import app.preload.AppWindow
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.core.options.GeneralOptions
import yo.core.options.GeoLocationOptions
import yo.core.options.OptionsLoadTask
import yo.core.options.TimeOptions
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.ServiceController
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.notification.rain.RainNotificationController
import yo.notification.rain.RainWeatherUpdateWorker

/**
 * Application (Host) singleton.
 */
object HostApp {
    /**
     * When true, method tracing starts in initialize() and stops at the end of initApplication().
     */
    private val startTracingEnabled = false
    /**
     * When true, method tracing wraps the body of onHostLoaded().
     */
    private val loadTracingEnabled = false

    private val appStartedSignal = EventSignal()
    /**
     * Dispatched only when activeUsageCount moves from 0 to 1 or from 1 to 0, so listeners hear
     * about the app becoming visible or hidden, not about each activity.
     */
    val visibilityEvent = EventSignal()

    /**
     * Dispatched by screenReceiver only when the tracked screenOn flag actually flips.
     */
    @JvmField
    var screenOnEvent = EventSignal()

    @JvmField
    var screenOffEvent = EventSignal()

    /**
     * Dispatched from onConfigurationChanged after the renderer has been told, so listeners see
     * the renderer already switched.
     */
    @JvmField
    var nightModeChangedEvent = EventSignal()

    /**
     * Both methods delegate to the host load task, so this gate and whenReady() share one notion
     * of readiness.
     */
    @JvmField
    var readyGate: HostReadyGate = object : HostReadyGate {
        override fun isReady(): Boolean {
            return isHostLoaded()
        }

        override fun whenReady(onReady: Action) {
            this@HostApp.whenReady(onReady)
        }
    }

    @JvmField
    var hostFactory = HostFactory()

    private val adNetworkFactory = AdNetworkFactory()

    /**
     * Built on first access with the application as context, so it must not be read before
     * initialize(). onHostLoaded calls init() on it, and a configuration change can also trigger
     * its creation.
     */
    val renderer: Renderer by lazy { createRenderer() }

    /**
     * A HashSet, so a listener added twice is notified once and the order of notifications is not
     * fixed. Adding or removing listeners from inside onOrientationChanged would change the set
     * while onConfigurationChanged iterates it.
     */
    private val orientationListeners: MutableSet<OrientationListener> = HashSet()

    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-queries the device state on SCREEN_ON rather than trusting the action alone. For
            // example, if screenOn is already true, a repeated SCREEN_ON dispatches nothing.
            val action = intent.getAction()

            if (action == Intent.ACTION_SCREEN_ON) {
                val isOn = Device.isScreenOn(context)
                if (screenOn != isOn) {
                    screenOn = isOn
                    if (isOn) {
                        screenOnEvent.dispatch()
                    } else {
                        screenOffEvent.dispatch()
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF == action && screenOn) {
                screenOn = false
                screenOffEvent.dispatch()
            }
        }
    }

    /**
     * Reconnects the geo location service when the selected service changes in the options.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Below API level 31 the service controller is refreshed on every options change,
            // whether or not the location service changed.
            if (Build.VERSION.SDK_INT < 31) {
                serviceController?.update()
            }
            // Falls back to the default service id when options hold none. The location service is
            // replaced only when this id differs from the stored one: switching options to another
            // id builds a new service, and saving the same id does nothing.
            val serviceId = GeoLocationOptions.getServiceId() ?: LocationSettings.getDefaultServiceId()
            if (geoLocationServiceId != serviceId) {
                geoLocationServiceId = serviceId
                val locationManager = model.locationManager
                val service = hostFactory.createLocationService(application, geoLocationServiceId)
                locationManager.geoLocationMonitor.setLocationService(service)
            }
        }
    }

    /**
     * Every finished options save restarts the purge timer; see startHeartbeat.
     */
    private val onOptionsSaveFinish: (Any?) -> Unit = { startHeartbeat() }

    /**
     * Holds Clock.now() from the last onActivityStopped(true) call and is returned by
     * getSessionStartTime().
     */
    private var sessionStartTime: Long = 0
    private lateinit var widgetSelectionControllerField: WidgetSelectionController
    /**
     * Holds the last known uiMode and orientation, seeded in initApplication.
     * onConfigurationChanged compares against them to detect a change.
     */
    private var uiMode = 0
    private var orientation = 0
    private var weatherBackgroundWork: WeatherBackgroundWork? = null
    private var sessionController: SessionController? = null
    private var heartbeatTimer: Timer? = null
    private var backgroundWorkController: BackgroundWorkController? = null

    @JvmField
    var testEnabled = false

    private var initTime: Long = 0
    /**
     * Set in initialize(). The instance getter throws until then.
     */
    private var ourInstance: HostApp? = null

    val analytics: Analytics = Analytics
    lateinit var crashlytics: Crashlytics

    /**
     * Result of the NaN test. Null if the test passed.
     */
    var initException: Exception? = null
        private set

    private lateinit var application: YoWindowApplication
    lateinit var model: HostModel
    /**
     * Null until the first getOrCreateHostLoadTask() call. After that it stays the same task for
     * the life of the process.
     */
    private var hostLoadTask: HostLoadTask? = null
    /**
     * Assigned in onHostLoaded and compared by optionsListener to decide whether the location
     * service must be replaced.
     */
    private lateinit var geoLocationServiceId: String

    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set

    var activityLifecycleTracker: ActivityLifecycleTracker? = null
        private set

    lateinit var applicationBackgroundMonitor: ApplicationBackgroundMonitor

    private var advertisingFactory: ActivityAdvertisingFactory? = null

    lateinit var filesPurgeController: FilesPurgeController
        private set

    /**
     * Seeded from the device in initApplication and afterwards changed only by screenReceiver.
     */
    private var screenOn = false
    /**
     * Number of started activities. onActivityStarted increments it and onActivityStopped
     * decrements it, so the two calls must come in pairs for hasActiveUsers() to be correct.
     */
    private var activeUsageCount = 0
    /**
     * Only flipped by pause() and resume(). Both are idempotent, so repeated calls in the same
     * state do nothing.
     */
    private var paused = false

    var isInitialized = false
        private set

    lateinit var rainNotificationController: RainNotificationController
        private set

    /** Schedules the program's background work. */
    val workScheduler: WorkManager
        get() = WorkManager.getInstance(application)

    lateinit var temperatureLeapNotificationController: TemperatureLeapController
        private set

    lateinit var alarmController: AlarmController
        private set

    var ongoingNotificationController: OngoingNotificationController? = null
        private set

    var serviceController: ServiceController? = null
        private set

    interface OrientationListener {
        fun onOrientationChanged(isPortrait: Boolean)
    }

    /**
     * Throws IllegalStateException when read before initialize() has run.
     */
    @JvmStatic
    val instance: HostApp
        get() = ourInstance ?: throw IllegalStateException("ourInstance is null")

    /** Readiness of the host: ready once the host load task has finished. */
    @JvmField
    val hostReadiness = TaskAsyncAccess { getOrCreateHostLoadTask() }

    /**
     * Falls back to "en" when the language that Localizer.getLanguage extracts is not in the
     * supported list. Localizer.locale is changed only when the load task finishes, so until then
     * the previous locale stays active.
     */
    private fun applyLocale(localeName: String) {
        var localeToUse = localeName
        val language = Localizer.getLanguage(localeName)
        val list = ArrayList(listOf(*Localizer.getSupportedLanguages()))
        if (list.indexOf(language) == -1) {
            localeToUse = "en"
        }
        val task: RsTask = LocaleLoadTask(localeToUse)
        task.onFinishCallback = {
            // The locale code sets the language with it.
            Localizer.locale = localeToUse
        }
        task.start()
    }

    /**
     * The early return when a consent controller already exists makes repeated calls do nothing
     * after the first full setup.
     */
    private fun initAdvertising() {
        if (Platform.hasAds()) {
            p("initAdvertising()")
            val ad = YoModel.ad
            if (ad.consentController != null) {
                return
            }
            ad.yandexAdvertising = adNetworkFactory.createAdapter("yandex")
            val contractAdvertising = adNetworkFactory.createAdapter("myTarget")
            ad.myTargetAdvertising = contractAdvertising
            // The default adapter becomes both the primary and the active advertising. It is
            // replaced as the active one below only when ad.toUseRussianNetwork turns true; the
            // primary stays the default adapter.
            val primaryAdvertising = adNetworkFactory.createDefaultAdapter()
            YoAdvertisingAccess.primaryAdvertising = primaryAdvertising
            YoAdvertisingAccess.advertising = primaryAdvertising
            ad.initToUseRussianNetwork()
            if (ad.toUseRussianNetwork) {
                // error() throws IllegalStateException if the adapter created above is null.
                val yandexAdvertising = ad.yandexAdvertising ?: error("Required value was null.")
                YoAdvertisingAccess.advertising = yandexAdvertising
            }
            val advertiser = AndroidAdvertisingHolder.getConsentControllerFactory()
            ad.consentController = advertiser.create(AppContext.getActivityContext())
            ad.interstitialOwner = AdmobInterstitialOwner(YoAdvertising.ADMOB_INTERSTITIAL_ID)
            ad.nativeSplashOwner = NativeSplashAdOwner(
                MpContext(AppContext.getActivityContext()), YoAdvertising.ADMOB_EXIT_NATIVE_ID
            )
            ad.rewardedVideoOwner = AdmobRewardedVideoOwner(YoAdvertising.ADMOB_LANDSCAPE_REWARDED_VIDEO_ID)
            ad.appOpenOwner = AdmobAppOpenOwner(YoAdvertising.ADMOB_APP_OPEN_ID)
            // An app-open ad is requested only when app-open ads are enabled, the licence is free,
            // ads may be requested, and no unexpired ad is loaded or loading. Any one failing
            // condition skips the load.
            if (!ad.areAppOpenAdsEnabled()) {
                return
            }
            val appOpenOwner = ad.appOpenOwner
            if (!YoModel.licenseManager.isFree || !ad.canRequestAds || appOpenOwner.isLoadedUnexpired() || appOpenOwner.isLoading) {
                return
            }
            appOpenOwner.load()
        }
    }

    private fun enableNotificationLogging() {
        DebugLogs.enableTag("notification")
        OngoingNotificationService.isDebug = true
        LocationSettings.isDebug = true
    }

    private fun applyDebugSettings() {
        DebugFlags.isVerbose = false
        DebugSettings.logTasks = false
        DebugSettings.logSignals = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        if (DebugFlags.isScaleTest) {
            ScaleFactor.current = ScaleFactor(2)
        }
        DebugSettings.checkThreads = true
        DebugSettings.simulateSaf = false
    }

    private fun initLandscapeStorage() {
        // Resets to the file repository first, so a later call switches back to files when the SAF
        // storage is no longer initialized.
        val manager = YoModel.landscapeManager
        manager.diskRepo = LandscapeFileRepository()
        val isSAF = YoStorage.landscapeStorage.isInitialized()
        if (isSAF) {
            manager.diskRepo = LandscapeSafRepository()
        }
        p("AuthorLandscape", "landscape disk repo set to " + if (isSAF) "SAF" else "FILES")
    }

    private fun initApplication() {
        // Configures the main thread controller before anything else in startup, so later code can
        // check the main thread.
        MainThreadController.configure(ThreadConfig.builder().build())
        // Portrait is the fallback when resources or their configuration are missing; in that case
        // uiMode stays 0.
        orientation = Configuration.ORIENTATION_PORTRAIT
        val resources = application.getResources()
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                orientation = configuration.orientation
                uiMode = resources.configuration.uiMode
            } else {
                Log.error(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            Log.error(IllegalStateException("myApplication.getResources() is null"))
        }
        // setPlatformInfo has already set Version.RELEASE to true and the store to PLAY_STORE. So
        // here isDebug comes out false, isLogEnabled false, and applyDebugSettings is skipped.
        DebugFlags.isDebug = !Version.RELEASE
        DebugFlags.isLogEnabled = Platform.store == Store.BETA || Platform.store == Store.FIREBASE || !Version.RELEASE

        MainFragment.enabled = true

        TaskHostActivity.debugLogging = false
        BaseFragment.isDebug = false
        AppWindow.logEnabled = MpLogger.rd
        WallpaperController.isEnabled = true
        Navigation.isEnabled = true
        Logger.enabled = true
        if (DebugFlags.isDebug) {
            applyDebugSettings()
        }
        if (DebugFlags.isLogEnabled) {
            MpLogger.logToString = true
        }

        // Registers factories on AppHost so shared code can create activity UIs and landscape
        // loaders without knowing the host classes.
        AppHost.activityUiFactory = object : ActivityUiFactory() {
            override fun create(activity: Activity): ActivityUi {
                return hostFactory.createActivityUi(activity)
            }
        }

        AppHost.landscapeLoaderFactory = object : LandscapeLoaderFactory() {
            override fun create(landscapeId: String): LandscapeLoader {
                return LandscapeLoaderRegistry.create(landscapeId)
            }
        }

        AppHost.fileProviderAuthority = "yo.free.fileprovider"
        if (DebugFlags.isLogEnabled) {
            p("Host", "init: using scoped storage " + StorageAccess.isScopedStorage())
        }

        // Every NamedExecutor created from now on is an AndroidNamedExecutor.
        NamedExecutor.factory = object : NamedExecutor.Factory() {
            override fun create(name: String): NamedExecutor {
                return AndroidNamedExecutor(name)
            }
        }

        YoStorage.landscapeStorageAccess = LandscapeStorage()

        StorageAccess.permissions = AndroidStoragePermissions(application)
        StorageAccess.documentAccess = AndroidDocumentAccess(application)
        // The landscape storage must be assigned on YoStorage before it is added to StorageAccess
        // on this line.
        StorageAccess.addStorage(YoStorage.landscapeStorage)
        InAppUpdate.isEnabled = false
        LocationSettings.isTesting = false
        // This reassigns Logger.enabled, overriding the true set earlier in this method.
        Logger.enabled = DebugFlags.isDebug || MpLogger.rd
        if (DebugFlags.isLogEnabled) {
            enableNotificationLogging()
        }
        OngoingNotificationService.isDebug = true

        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        LocaleResources.resourceProvider = object : LocaleLoader.ResourceProvider() {
            override fun getDefaultResourceId(): Int = R.raw.locale

            // "en" maps to a fixed raw resource. Other languages are looked up in the generated
            // table, and a language missing from it yields null.
            override fun getResourceId(locale: String): Int? {
                val lang = Localizer.getLanguage(locale)
                if (lang == "en") {
                    return R.raw.locale_en
                }
                return LocaleRawResources.getResourceIds()[lang] as Int?
            }
        }

        // The options load task is attached here but not started. When it finishes,
        // initLandscapeStorage runs once to choose the landscape repository.
        val options = YoModel.options
        val task = OptionsLoadTask()
        task.onFinishSignal.addOnce { initLandscapeStorage() }
        options.loadTask = task
        // Any major change to landscape storage re-runs the same repository choice.
        LandscapeStorageNotifier.onMajorChange.add { initLandscapeStorage() }
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Divides bytes by 1048576 to get megabytes, so a maxMemory of 268435456 bytes is logged
        // as 256MB.
        val maxSizeMb = Runtime.getRuntime().maxMemory() / 1048576
        val consumedMb = Runtime.getRuntime().totalMemory() / 1048576
        val message: String =
            "Host.onCreate(), manufacturer=$manufacturer, model=${model}, Android: ${Build.VERSION.SDK_INT}, total memory: ${maxSizeMb}MB, memory consumed: ${consumedMb}MB, flavor: freePlay"
        if (!MpLogger.rd) {
            p(message + ", arch: " + System.getProperty("os.arch"))
        }
        AppHost.platformHelper = hostFactory.createPlatformHelper()
        val remoteConfig = hostFactory.createRemoteConfigSource()
        YoModel.remoteConfig.service = remoteConfig
        val tracker = ActivityLifecycleTracker()
        this.activityLifecycleTracker = tracker
        // The tracker receives the lifecycle callbacks of every activity in the application from
        // now on.
        application.registerActivityLifecycleCallbacks(tracker)
        // The service and ongoing-notification controllers exist only on platforms with services.
        // Elsewhere serviceController stays null, and callers use ?. on it.
        if (Platform.hasServices()) {
            ongoingNotificationController = OngoingNotificationController()
            val controller = ServiceController()
            AppHost.serviceController = controller
            this.serviceController = controller
        }
        val monitor = ApplicationBackgroundMonitor()
        monitor.start()
        this.applicationBackgroundMonitor = monitor
        val context = application.applicationContext
        this.screenOn = Device.isScreenOn(context)
        // The receiver is registered only where the device helper reports support, and it is
        // exported. Without it, screenOn keeps the value read on the line above.
        if (Device.isScreenReceiverSupported) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            ContextCompat.registerReceiver(
                application, this.screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED
            )
        }
        AlarmService.isDebug = DebugFlags.isDebug
        AlarmStateManager.isDebug = DebugFlags.isDebug
        // Alarm events are forwarded to analytics through trackEvent, with category, action and
        // label.
        AlarmStateManager.eventTracker = { category: String, action: String, label: String -> trackEvent(category, action, label) }
        ActivityRegistry.mainActivityClass = MainActivity::class.java
        AlarmProvider.authority = "yo.free.deskclock.provider"
        if (this.startTracingEnabled) {
            Debug.stopMethodTracing()
        }
        // A missing resource is recorded on SystemContext. That makes onHostLoaded tolerate a load
        // error and onAppLaunched skip starting services.
        val failedResourceName = findFailedResourceName()
        if (failedResourceName != null) {
            SystemContext.failedResourceName = failedResourceName
            p("Host", "init: failedToLoadResources!")
        }
        val builder = Picasso.Builder(application)
        // Building or installing the Picasso singleton can fail with these two error types. They
        // are logged, and startup continues without a custom instance.
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (e: ExceptionInInitializerError) {
            Log.error(e)
        } catch (e: NullPointerException) {
            Log.error(e)
        }
        p("Host.init(), ms=" + (System.currentTimeMillis() - this.initTime))
    }

    private fun trackEvent(category: String, action: String, label: String) {
        // The category becomes the event name, and action and label become the only two
        // properties.
        val properties: MutableMap<String, String> = HashMap()
        properties["action"] = action
        properties["label"] = label

        Analytics.logEvent(category, properties)
    }

    /**
     * Runs before initApplication, and the values fixed here (release build, free edition, store)
     * decide the debug and logging flags derived there.
     */
    private fun setPlatformInfo() {
        Platform.processName = "androidProcess"
        Platform.edition = Edition.FREE
        Version.RELEASE = true
        Platform.store = Store.PLAY_STORE
        val model = YoModel
        model.landscapeManager.randomController = AndroidRandomLandscapeController(model.landscapeManager)
        // Service ids starting with "rustore" get RuStoreBillingManager; every other id gets
        // GoogleBillingManager.
        model.billingServiceFactory = yo.lib.mp.model.billing.BillingServiceFactory { serviceId ->
            if (serviceId.startsWith("rustore")) rustore.billing.RuStoreBillingManager() else rustore.billing.GoogleBillingManager()
        }
    }

    /**
     * Runs once, as the finish callback of the host load task. It needs attachModel() to have been
     * called, since model is lateinit and read below.
     */
    private fun onHostLoaded(task: RsTask?) {
        val loadTask = task as HostLoadTask
        // A load error is rethrown unless a resource failure was already detected; in that case
        // loading just stops and the rest of startup is skipped.
        if (loadTask.error != null) {
            if (SystemContext.failedResourceName == null) {
                throw IllegalStateException(loadTask.error.toString())
            }
            return
        }
        // Each start of the program counts as a launch (the alarm list adds its default alarm on the first).
        yo.core.options.AppPrefs.setLaunchCount(yo.core.options.AppPrefs.launchCount + 1)
        p("Host.onLoad(), launchCount=" + GeneralOptions.getLaunchCount() + ", this=" + this)

        // Throws unless called on the main thread; everything below assumes it.
        app.thread.Clock.mainThread.checkThread()
        if (this.loadTracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        System.currentTimeMillis()
        Clock.setDebugTime(TimeOptions.getDebugTimeShift())
        // Worked cases: stored version 120 and app version 121 stores 121 and resets the
        // remote-config download timestamp. A stored -1 (nothing stored yet) stores the code
        // without a reset. An app code of -1 skips the whole block.
        val appVersionCode = Device.getAppVersionCode()
        val storedVersionCode = GeneralOptions.getVersionCode()
        if (appVersionCode != -1L && appVersionCode != storedVersionCode.toLong()) {
            GeneralOptions.setVersionCode(appVersionCode.toInt())
            if (storedVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        if (DebugFlags.isDebug) {
            DebugTools.init(application)
        }
        if (DebugFlags.isDebug && Platform.store != Store.HUAWEI) {
            // The Firebase token is requested only in debug builds, and not for one store.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFirebaseTokenComplete(task) }
        }
        try {
            val value = Strings.formatBoolean(YoModel.licenseManager.isSubscriptionPowered)
            Analytics.setUserProperty("subscription_powered", value)
        } catch (e: Exception) {
            Log.error(e)
        }
        p("isNativeCrashDevice=" + false)

        TextureLoader.isEnabled = true

        LandscapeInfoCollection.get("com.yowindow.station").manifest.coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.coverId = "ocean_promo_512"
        val advertisingFactory = ActivityAdvertisingFactory()
        advertisingFactory.init()
        this.advertisingFactory = advertisingFactory
        val locationManager = model.locationManager
        filesPurgeController = FilesPurgeController()
        // From here on every options change runs optionsListener, and every finished save restarts
        // the purge timer.
        YoModel.options.onChange.add(optionsListener)
        YoModel.saveWatcher.onOptionsSaveFinish.add(onOptionsSaveFinish)
        YoModel.saveWatcher.start()
        geoLocationServiceId = GeoLocationOptions.getServiceId() ?: LocationSettings.getDefaultServiceId()
        val service = hostFactory.createLocationService(application, geoLocationServiceId)
        locationManager.geoLocationMonitor.setLocationService(service)
        // Reported as displayed only if notifications are supported, the temperature notification
        // is on, and the system allows notifications for the app.
        val notificationsEnabled = NotificationSettings.isSupported() &&
                NotificationSettings.temperature.isEnabled() &&
                NotificationManagerCompat.from(SystemContext.requireInstance().appContext).areNotificationsEnabled()
        val event: MutableMap<String, String> = HashMap()
        event["displayed"] = Strings.formatBoolean(notificationsEnabled)
        Analytics.logEvent("temperature_notification", event)
        locationManager.selectLocation("#home", true)
        weatherDownloadWorksController = WeatherDownloadWorksController()
        // The model is started only after the location service is set and the home location
        // selected.
        YoModel.start()
        // The licence manager reads YoModel.billingModel, which it is built with.
        model.onLoadFinish()
        if (MpLogger.rd) {
            runDebugChecks()
        }
        // Assigned here, so widgetSelectionController throws if read before the host has loaded.
        widgetSelectionControllerField = WidgetSelectionController()
        renderer.init()
        val backgroundWorkController = BackgroundWorkController()
        backgroundWorkController.start()
        this.backgroundWorkController = backgroundWorkController
        val bgWorker = WeatherBackgroundWork(application)
        // The in-process worker is created in every case but started only when WorkManager is not
        // used and the platform has services.
        if (!SystemFeatures.useWorkManager && Platform.hasServices()) {
            bgWorker.start()
        }
        this.weatherBackgroundWork = bgWorker
        this.alarmController = AlarmController()
        val weatherNotificationController = RainNotificationController(application)
        // With WorkManager, the rain worker is cancelled instead of starting the controller.
        // Without it, the controller runs in process. The temperature-leap block below follows the
        // same pattern with a uniquely named work item.
        if (SystemFeatures.useWorkManager) {
            RainWeatherUpdateWorker.cancel(application)
        } else {
            weatherNotificationController.start()
        }
        this.rainNotificationController = weatherNotificationController
        val temperatureLeapNotificationController = TemperatureLeapController(application)
        if (SystemFeatures.useWorkManager) {
            WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check")
        } else {
            temperatureLeapNotificationController.start()
        }
        this.temperatureLeapNotificationController = temperatureLeapNotificationController
        val launchController = SessionController()
        // Sessions are tracked only on devices that are not limited and on platforms with
        // services.
        if (!Device.isLimited && Platform.hasServices()) {
            launchController.start()
        }
        this.sessionController = launchController
        // Service and weather-download startup waits for the app-launched moment instead of
        // running inside this load.
        AppLifecycle.onLaunched { onAppLaunched() }
        if (this.loadTracingEnabled) {
            Debug.stopMethodTracing()
        }
        // Advertising is set up last, after the model has started.
        initAdvertising()
    }

    private fun onAppLaunched() {
        // After a resource failure neither the service controller nor the weather download works
        // are started.
        if (SystemContext.failedResourceName != null) {
            return
        }
        serviceController?.start()
        weatherDownloadWorksController.start()
    }

    private fun onFirebaseTokenComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            // A failed token request is reported as severe, except on test devices.
            if (!Device.isTestDevice()) {
                severe("Firebase.getInstanceId failed")
            }
            return
        }
        val result = task.result
        p("Firebase token: $result")
    }

    /**
     * Purges files 20 seconds after the last options save.
     */
    private fun startHeartbeat() {
        // The timer and its single purge listener are created on the first call only. Later calls
        // just call start() on the same timer, so repeated saves don't stack listeners.
        var timer = heartbeatTimer
        if (timer == null) {
            timer = Timer(20000L, 1)
            heartbeatTimer = timer
            timer.onTick.add(object : EventListener<Timer> {
                override fun onEvent(value: Timer) {
                    filesPurgeController.purge()
                }
            })
        }
        timer.start()
    }

    /**
     * Returns resource name if failed on load. Else returns null.
     */
    private fun findFailedResourceName(): String? {
        // Checks the resources in a fixed order and returns the name of the first failure. A null
        // drawable and an exception both count as failure.
        try {
            if (ContextCompat.getDrawable(
                    application, R.drawable.ic_settings_grey600_24dp
                ) == null
            ) {
                return "settings"
            }
        } catch (e: Exception) {
            return "settings"
        }
        try {
            if (ContextCompat.getDrawable(application, LibDrawables.icYoWindow) == null) {
                return "ic_yowindow"
            }
        } catch (e: Exception) {
            return "ic_yowindow"
        }
        try {
            if (ContextCompat.getDrawable(application, LibDrawables.weatherIcon) == null) {
                return "weatherIcon"
            }
        } catch (e: Exception) {
            return "weatherIcon"
        }
        try {
            if (ContextCompat.getDrawable(application, R.drawable.temperature_icon) == null) {
                return "temperatureIcon"
            }
        } catch (e: Exception) {
            return "temperatureIcon"
        }
        // getIdentifier returns 0 when the raw resource is not packaged.
        if (context.resources.getIdentifier(
                "xhdpi_ui_bin", "raw", context.packageName
            ) == 0
        ) {
            return "uiAtlas"
        }
        return null
    }

    private fun runDebugChecks() {
        logDebugState()
    }

    /**
     * Returns an exception only if Float.NaN fails isNaN(); initialize then skips initApplication
     * and keeps the exception in initException.
     */
    private fun createNaNTestException(): Exception? {
        if (!Float.NaN.isNaN()) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    private fun logDebugState() {
        val model = YoModel
    }

    private fun createRenderer(): Renderer {
        return Renderer(application)
    }

    fun getFeedbackCallback(): FeedbackService.Callback? {
        return null
    }

    fun getSessionStartTime(): Long {
        return sessionStartTime
    }

    val widgetSelectionController: WidgetSelectionController
        get() = widgetSelectionControllerField

    /**
     * Must be called before the host load task finishes, because onHostLoaded and optionsListener
     * read model.
     */
    fun attachModel(model: HostModel) {
        this.model = model
    }

    /**
     * Order matters: crash reporting and SystemContext come first, and platform info is set before
     * initApplication reads it. isInitialized and the instance are set even when the NaN test
     * fails and initApplication is skipped.
     */
    fun initialize(application: YoWindowApplication) {
        this.isInitialized = true
        ourInstance = this
        this.application = application
        DebugFlags.isTestRun = false
        crashlytics = hostFactory.createCrashlytics()
        CrashReporter.crashlytics = crashlytics
        SystemContext.initialize(application)
        setPlatformInfo()
        initTime = System.currentTimeMillis()
        if (startTracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        initException = createNaNTestException()
        if (initException == null) {
            initApplication()
        }
    }

    /**
     * False both before the load task exists and while it is running.
     */
    fun isHostLoaded(): Boolean {
        val task = hostLoadTask
        return task != null && task.isFinished
    }

    /** The host has loaded (what screens wait for). */
    fun isReady(): Boolean = isHostLoaded()

    /**
     * Defines if host has visible activities.
     */
    fun hasActiveUsers(): Boolean {
        return activeUsageCount != 0
    }

    /**
     * Tells if application paused (not visible to user).
     */
    fun isPaused(): Boolean {
        return paused
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        p("Host", "onConfigurationChanged")

        // Builds a standardized locale from language and country and reloads the locale only if it
        // differs from the active one.
        val currentLocale = newConfig.locale
        val standardized = Localizer.formatLocale(
            currentLocale.language, currentLocale.country
        )

        if (Localizer.locale != standardized) {
            applyLocale(standardized)
        }

        // Listeners are told only about real orientation changes, as a portrait flag, so a
        // configuration change that keeps the orientation is not forwarded.
        val orientation = newConfig.orientation
        if (orientation != this.orientation) {
            this.orientation = orientation
            for (listener in orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }
        // Compares the night bit of the stored uiMode with the new one. Example: stored night-no
        // and new night-yes gives isNight false and isNightMode true, so "nightModeChanged: true"
        // is logged, uiMode is stored, and the renderer and listeners are told. uiMode is stored
        // only on such a change.
        val isNight = (this.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        if (isNight != ConfigurationUtil.isNightMode(newConfig)) {
            p("Host", "nightModeChanged: " + !isNight)
            this.uiMode = newConfig.uiMode
            renderer.onNightModeChanged()
            nightModeChangedEvent.dispatch()
        }
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    /**
     * The finish callback is set before start(), so even a task that finishes at once still
     * reaches onHostLoaded. Later calls return the same task, finished or not.
     */
    fun getOrCreateHostLoadTask(): HostLoadTask {
        var task = hostLoadTask
        if (task == null) {
            task = HostLoadTask()
            hostLoadTask = task
            task.onFinishCallback = object : RsTask.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    onHostLoaded(event.task)
                }
            }
            task.start()
        }
        return task
    }

    /** whenReady, under the name the wallpaper's preload uses. */
    fun runWhenReady(onReady: Action): HostLoadTask = whenReady(onReady)

    /**
     * Runs onReady when the host load task is finished, immediately if it already is.
     */
    fun whenReady(onReady: Action): HostLoadTask {
        // Must be called on the main thread. If the task is already finished, onReady runs
        // synchronously before returning; otherwise it runs once when the task finishes.
        app.thread.Clock.mainThread.checkThread()
        val task = getOrCreateHostLoadTask()
        if (task.isFinished) {
            onReady.run()
            return task
        }
        task.onFinishSignal.addOnce { onReady.run() }
        return task
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    /**
     * Pass true to record Clock.now() as the session start time. The count is decremented in every
     * case, and visibilityEvent fires only when it reaches zero.
     */
    fun onActivityStopped(us: Boolean) {
        if (us) {
            sessionStartTime = Clock.now()
        }
        activeUsageCount--
        if (activeUsageCount == 0) {
            visibilityEvent.dispatch()
        }
    }

    fun onActivityStarted() {
        // With two activities started the count is 2, so visibilityEvent fired only for the first.
        // When both stop, it fires again only at zero.
        activeUsageCount++
        if (activeUsageCount == 1) {
            visibilityEvent.dispatch()
        }
    }

    fun resume() {
        if (!paused) {
            return
        }
        paused = false
    }

    fun pause() {
        if (paused) {
            return
        }
        paused = true
    }

    /**
     * Reads the lateinit application, so it throws before initialize(). findFailedResourceName
     * uses it for resource lookups.
     */
    val context: Context
        get() = application
}
