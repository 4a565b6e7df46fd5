package tutorial

import analytics.Analytics
import i18n.Localizer
import yo.core.options.GeneralOptions

class VeniceWaterScreen(host: GuideController) : ActionGuide(host) {
    init {
        getDialog().setTitle(Localizer.get("Water on photos is moving now!"))
        getDialog().setText(Localizer.get("The waves reflect the actual wind speed"))
        getDialog().setButtonText(Localizer.get("Try"))
        getDialog().setId("venice_water")
    }

    override fun onAcceptAction() {
        // Opening the landscape is posted to the thread controller rather than run inside the
        // accept callback.
        host.getWindow().getThreadController().post { openVeniceLandscape(this) }
    }

    private fun openVeniceLandscape(screen: VeniceWaterScreen) {
        screen.host.getWindow().openLandscape("http://landscape.weather.example/l/2544", false)
    }

    override fun onCloseAction() {
        // Dismisses only when the dialog reports it is closed.
        if (!isClosed) return
        dismiss()
    }

    override fun onOfferAction() {
        // The water feature is marked seen only when the user accepted the dialog.
        if (getDialog().isAccepted()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }
}
