package dialog

import android.app.Activity
import android.app.AlertDialog
import app.subscription.StoreLauncher
import i18n.Localizer
import rs.core.event.EventSignal
import state.LandscapeViewItem

/**
 * The prompt for a locked landscape: it is in the full version, whose purchase screen the button
 * opens (as the menu's Full Version item does). onDismiss is dispatched when the dialog closes.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    val onDismiss = EventSignal()

    fun create(info: LandscapeViewItem): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(info.title)
        builder.setMessage(Localizer.translate("This landscape is available in the Full Version."))
        builder.setPositiveButton(Localizer.translate("Get Full Version")) { _, _ ->
            StoreLauncher.openStoreForResult(activity, 0, REQUEST_CODE)
        }
        builder.setNegativeButton(Localizer.translate("Cancel"), null)
        val dialog = builder.create()
        dialog.setOnDismissListener { onDismiss.dispatch() }
        return dialog
    }

    companion object {
        const val REQUEST_CODE = 23
    }
}
