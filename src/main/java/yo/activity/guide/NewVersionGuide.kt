/*
 * Shows a guide titled from a notification, or with the translated "New version" fallback, and an
 * Update button. Accepting opens the store product page through an ACTION_VIEW intent and then
 * dismisses the guide.
 */
package yo.activity.guide

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.startup.AndroidWindow
import i18n.Localizer
import tutorial.ActionGuide
import tutorial.GuideController
import yo.lib.mp.model.StoreUtil

/** Tells of a new version of the program (from a notification) and opens its store page on accept. */
class NewVersionGuide(host: GuideController, title: String?) : ActionGuide(host) {
    init {
        getActions().setTitle(title ?: Localizer.translate("New version"))
        getActions().setButtonText(Localizer.translate("Update"))
    }

    override fun onAcceptAction() {
        val activity = (window as AndroidWindow).activity
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl())))
        } catch (e: ActivityNotFoundException) {
            logging.Log.error(e)
        }
        dismiss()
    }

    override fun onCloseAction() {
        // Only an active guide is dismissed; closing an inactive one does nothing.
        if (active) {
            dismiss()
        }
    }

    override fun onOfferAction() {
    }
}
