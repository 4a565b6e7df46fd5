package apphost

import yo.host.service.ServiceController

/** What the host gives the rest of the program: factories for activity UI and landscape loaders, the file provider, the platform and the service controller. */
object AppHost {
    @JvmStatic
    var activityUiFactory: ActivityUiFactory? = null

    @JvmStatic
    var landscapeLoaderFactory: LandscapeLoaderFactory? = null

    /** The authority of the program's FileProvider, for content URIs of files it shares. */
    @JvmStatic
    var fileProviderAuthority: String? = null

    @JvmStatic
    var platformHelper: PlatformHelper? = null

    @JvmStatic
    var serviceController: ServiceController? = null

    fun get(): AppHost = this

    /** The application's context. */
    fun context(): android.content.Context = app.system.SystemContext.requireInstance().appContext
}
