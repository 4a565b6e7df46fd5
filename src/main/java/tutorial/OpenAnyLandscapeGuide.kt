/*
 * Invites the user to open any landscape through the actions panel. Accepting opens the landscape
 * organizer, and closing dismisses the guide only while it is active. An offer made while the
 * panel is checked records the offer in options and logs it.
 */
package tutorial

import i18n.Localizer
import analytics.Analytics
import yo.core.options.GuideOptions

class OpenAnyLandscapeGuide(host: GuideController) : ActionGuide(host) {
    init {
        getActions().setTitle(Localizer.translate("Open any landscape for free"))
        getActions().setSubtitle(null)
        getActions().setButtonText(Localizer.translate("Select a landscape"))
        getActions().setStyle("open_any_landscape")
    }

    override fun onAcceptAction() {
        window.openLandscapeOrganizer()
    }

    override fun onCloseAction() {
        if (!active) {
            return
        }
        dismiss()
    }

    override fun onOfferAction() {
        if (getActions().isChecked) {
            GuideOptions.openAnyLandscapeOffered = true
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }
}
