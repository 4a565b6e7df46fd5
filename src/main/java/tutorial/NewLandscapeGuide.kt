/*
 * Offers a new landscape in the actions panel, titled with the translated manifest name. Accepting
 * selects the landscape. Closing dismisses the guide while it is active. An offer made while the
 * panel is checked marks the feature seen and logs it.
 */
package tutorial

import i18n.Localizer
import analytics.Analytics
import yo.core.options.GuideOptions
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NewLandscapeGuide(host: GuideController, private val landscapeId: String, style: String?) : ActionGuide(host) {
    /**
     * This starts as the landscape id. setFeatureId changes only the id that is marked seen and
     * logged, not the landscape that opens.
     */
    private var featureId = landscapeId

    init {
        getActions().setStyle(style)
        val name = checkNotNull(LandscapeInfoCollection.get(landscapeId).manifest.name)
        getActions().setTitle(Localizer.translate(name))
        getActions().setSubtitle(Localizer.translate("New landscape"))
        getActions().setButtonText(Localizer.translate("Open"))
    }

    override fun onAcceptAction() {
        window.selectLandscape(landscapeId, false)
    }

    override fun onCloseAction() {
        if (active) {
            dismiss()
        }
    }

    override fun onOfferAction() {
        if (getActions().isChecked) {
            GuideOptions.markFeatureSeen(featureId)
            Analytics.logEvent("new_landscape_offered", kotlin.collections.hashMapOf(
                "featureId" to featureId
            ))
        }
    }

    fun setFeatureId(id: String) {
        featureId = id
    }
}
