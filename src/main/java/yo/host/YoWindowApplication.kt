package yo.host

import android.app.Application
import android.content.res.Configuration
import host.HostApp

/**
 * The program's Application: starts the host (HostApp) and passes it configuration changes.
 */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HostApp.initialize(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        HostApp.onConfigurationChanged(newConfig)
    }
}
