package ui

import android.app.Activity
import android.app.AlertDialog
import i18n.Localizer
import links.ExternalLinks
import server.ServerConfig

/** Dialogs and links that settings screens open over themselves. */
object Stage {
    /** Opens the program's support page in the browser. */
    fun showSupport(activity: Activity) {
        ExternalLinks.open(activity, android.net.Uri.parse(ServerConfig.serverUrl() + "/support"))
    }

    /** Asks [message]; Yes runs [onYes]. */
    fun showConfirm(activity: Activity, message: String, onYes: () -> Unit) {
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(Localizer.translate("Yes")) { _, _ -> onYes() }
            .setNegativeButton(Localizer.translate("No"), null)
            .show()
    }

    /** Shows [message] with three choices: retry, cancel and support, each running its action. */
    fun showActions(activity: Activity, message: String, retry: () -> Unit, cancel: () -> Unit, support: () -> Unit) {
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(Localizer.translate("Retry")) { _, _ -> retry() }
            .setNegativeButton(Localizer.translate("Cancel")) { _, _ -> cancel() }
            .setNeutralButton(Localizer.translate("Support")) { _, _ -> support() }
            .show()
    }
}
