/*
 * Sets up an action guide announcing moving water on photos. Accepting posts a landscape switch to
 * the main thread. Closing dismisses the guide only while it is active, and the offer action marks
 * the feature seen only when the checkbox is checked.
 */
package tutorial

import analytics.Analytics
import i18n.Localizer
import yo.core.options.GuideOptions

class VeniceWaterScreen(host: GuideController) : ActionGuide(host) {
    init {
        getActions().setTitle(Localizer.translate("Water on photos is moving now!"))
        getActions().setSubtitle(Localizer.translate("The waves reflect the actual wind speed"))
        getActions().setButtonText(Localizer.translate("Try"))
        getActions().setId("venice_water")
    }

    override fun onAcceptAction() {
        // Posting runs the landscape switch after the accept handler returns.
        app.thread.Clock.mainThread.post { openVeniceLandscape(this) }
    }

    private fun openVeniceLandscape(screen: VeniceWaterScreen) {
        // The landscape is selected by URL through the screen's window, with false as the second
        // argument.
        screen.window.selectLandscape("http://landscape.weather.example/l/2544", false)
    }

    override fun onCloseAction() {
        if (!active) return
        dismiss()
    }

    override fun onOfferAction() {
        // The seen flag and the analytics event are both written only for a checked checkbox.
        if (getActions().isChecked) {
            GuideOptions.markFeatureSeen("waterOnPhoto")
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }
}
