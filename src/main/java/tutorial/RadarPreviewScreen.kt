/*
 * Sets up an action guide that promotes the free weather map. Accepting starts a RadarButtonGuide
 * flagged to launch on start. Closing dismisses the guide, and the offer action records the
 * feature as seen.
 */
package tutorial

import analytics.Analytics
import i18n.Localizer
import platform.Platform
import yo.core.options.GuideOptions

class RadarPreviewScreen(host: GuideController) : ActionGuide(host) {

    init {
        getActions().setTitle(Localizer.translate("Weather map is free now"))
        // The subtitle joins two separately translated sentences with a single space.
        getActions().setSubtitle(Localizer.translate("See where rain and clouds are moving.") + " " + Localizer.translate("No limits!"))
        getActions().setButtonText(Localizer.translate("Next"))
        getActions().setId("radar_preview")
        // The link is built from Platform.domain at construction time, and "ru" is passed
        // alongside it.
        getActions().setLink("http://" + Platform.domain + "/img/forever/radar_preview", "ru")
    }

    override fun onAcceptAction() {
        val guide = RadarButtonGuide(window.guideController)
        guide.launchOnStart = true
        window.guideController.startGuide(guide)
    }

    override fun onCloseAction() {
        // Only an active guide is dismissed; close events arriving otherwise are ignored.
        if (!active) return
        dismiss()
    }

    override fun onOfferAction() {
        // The seen flag and the analytics event are both written only when the checkbox is
        // checked.
        if (getActions().isChecked) {
            GuideOptions.markFeatureSeen("unlimitedRadar")
            Analytics.logEvent("unlimited_radar_seen", null)
        }
    }
}
