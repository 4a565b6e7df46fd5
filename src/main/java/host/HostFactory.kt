package host

import activityui.ActivityUi
import android.app.Activity
import android.content.Context
import apphost.PlatformHelper
import app.system.SystemContext
import geolocation.LocationService
import tracking.Crashlytics
import update.UpdateManager
import yo.lib.mp.model.DefaultsRemoteConfigService
import yo.lib.mp.model.RemoteConfigService

/** Makes the host's platform services: the location service, crash reporting, activity UI, the platform, the remote config source and the update manager. */
open class HostFactory {
    /** The device location service for the provider the options name ("network", "gps", "fused"). */
    fun createLocationService(context: Context, serviceId: String): LocationService = LocationService(context, serviceId)

    fun createCrashlytics(): Crashlytics = Crashlytics()

    fun createActivityUi(activity: Activity): ActivityUi = ActivityUi(activity)

    fun createPlatformHelper(): PlatformHelper = PlatformHelper(SystemContext.requireInstance().appContext)

    /** The remote config values: the built-in defaults (no remote config server in this build). */
    fun createRemoteConfigSource(): RemoteConfigService = DefaultsRemoteConfigService()

    /** The app's access to Google Play's in-app updates. */
    open fun createUpdateManager(): UpdateManager = UpdateManager(SystemContext.requireInstance().appContext)
}
