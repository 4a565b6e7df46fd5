/*
 * Shows a fixed-text promotion with a link in the actions panel. The accept target comes from the
 * remote-config publish URL. An offer made while the panel is checked marks the feature seen and
 * logs it. Closing dismisses the guide only while it is active.
 */
package tutorial

import device.Device
import platform.Platform
import i18n.Localizer
import analytics.Analytics
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel

class SberPublishGuide(host: GuideController) : ActionGuide(host) {
    init {
        getActions().setTitle("Сбер версия")
        getActions().setSubtitle("Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы.")
        getActions().setButtonText("OK")
        getActions().setStyle("sber_gradient")
        getActions().setLink("https://" + Platform.domain + "/img/forever/sber_publish", "ru")
        // This replaces the OK text set above: the button reads Open when the remote URL is
        // non-null, and OK otherwise.
        getActions().setButtonText(Localizer.translate(if (publishUrl != null) "Open" else "OK"))
    }

    override fun onAcceptAction() {
        // Accepting does nothing when the URL is null.
        publishUrl?.let { Device.openUrl(it) }
    }

    override fun onCloseAction() {
        if (!active) {
            return
        }
        dismiss()
    }

    override fun onOfferAction() {
        if (getActions().isChecked) {
            GuideOptions.markFeatureSeen("sberPublish")
            Analytics.logEvent("sber_publish_seen", null)
        }
    }

    val publishUrl: String?
        get() = YoModel.remoteConfig.getString("sber_publish_url")
}
