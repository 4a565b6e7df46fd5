package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import rs.core.severe

/** The RuStore app on the device: whether it is installed, and its install and sign-in pages. */
object RuStoreHelper {
    private const val PACKAGE = "ru.vk.store"

    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The RuStore download page, in a browser. */
    fun openInstallPage(activity: Activity) {
        open(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rustore.ru")))
    }

    /** The RuStore app, where the user signs in. */
    fun openAuthorizationPage(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(PACKAGE) ?: return openInstallPage(activity)
        open(activity, intent)
    }

    private fun open(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            severe(e)
        }
    }
}
