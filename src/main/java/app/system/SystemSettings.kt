package app.system

import android.provider.Settings
import java.util.Locale
import java.util.TimeZone

/** The device's settings that bear on the program's display of time and weather, for the support report. */
object SystemSettings {
    fun dump(): String {
        val context = SystemContext.requireInstance().appContext
        val resolver = context.contentResolver
        val configuration = context.resources.configuration
        return "locale=" + Locale.getDefault() +
            "\ntimeZone=" + TimeZone.getDefault().id +
            "\ntime_12_24=" + Settings.System.getString(resolver, Settings.System.TIME_12_24) +
            "\nauto_time=" + Settings.Global.getString(resolver, Settings.Global.AUTO_TIME) +
            "\nauto_time_zone=" + Settings.Global.getString(resolver, Settings.Global.AUTO_TIME_ZONE) +
            "\nfontScale=" + configuration.fontScale + "\n"
    }
}
