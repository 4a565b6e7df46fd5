package app.ui2

import android.app.AlertDialog
import app.subscription.StoreLauncher
import i18n.Localizer

/** The rate dialog of the remote config's "five_star_trick": asks for five stars, then opens the store page. */
class FiveStarDialogController(private val fragment: MainFragment) {
    fun show() {
        val activity = fragment.requireActivity()
        AlertDialog.Builder(activity)
            .setMessage(Localizer.translate("Please rate us 5 stars"))
            .setPositiveButton(Localizer.translate("Rate")) { _, _ -> StoreLauncher.openPlayStore(activity) }
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .show()
    }
}
