package tutorial

import analytics.Analytics
import i18n.Localizer
import platform.Platform
import yo.core.options.GeneralOptions

class RadarPreviewScreen(host: GuideController) : ActionGuide(host) {

    init {
        getDialog().setTitle(Localizer.get("Weather map is free now"))
        getDialog().setText(Localizer.get("See where rain and clouds are moving.") + " " + Localizer.get("No limits!"))
        getDialog().setButtonText(Localizer.get("Next"))
        getDialog().setId("radar_preview")
        // The image is loaded from the platform server; the second argument is passed along with
        // the URL.
        getDialog().setImageUrl("http://" + Platform.getServerHost() + "/img/forever/radar_preview", "ru")
    }

    override fun onAcceptAction() {
        // Chains straight into the radar button guide, launching it on start.
        val guide = RadarButtonGuide(requireWindow().getGuideController())
        guide.launchOnStart = true
        requireWindow().getGuideController().launch(guide)
    }

    override fun onCloseAction() {
        // Dismisses only when the dialog reports it is closed.
        if (!isClosed) return
        dismiss()
    }

    override fun onOfferAction() {
        // The feature is marked seen and logged only on acceptance.
        if (getDialog().isAccepted()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.logEvent("unlimited_radar_seen", null)
        }
    }
}
