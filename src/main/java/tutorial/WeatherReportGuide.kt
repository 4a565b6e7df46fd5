/*
 * Shows a translated tooltip hint on the report-weather button. The companion decides whether to
 * launch, and an expired dismissal feeds the same stored count.
 */
package tutorial

import app.hud.RsButton
import device.Device
import i18n.Localizer
import util.Interpolator
import yo.core.options.GuideOptions

class WeatherReportGuide(host: GuideController) : TooltipHint(host) {
    init {
        setAnalyticsEvent("ugc_weather_button_guide_launch")
        setTooltipText(Localizer.translate("Fix Weather"))
        setHintText("reportWeatherButton")
    }

    override fun getTarget(): RsButton {
        val loader = getTaskLoader()
        return loader.reportWeatherButton
    }

    override fun doDismiss() {
        super.doDismiss()
        // Increase launch counter.
        if (this.isExpired()) {
            GuideOptions.weatherReportGuideLaunchCount = GuideOptions.weatherReportGuideLaunchCount + 1
        }
    }

    companion object {
        /**
         * Returns false when weather reports are unavailable or the button was already seen.
         * Otherwise the launch check decides, and each declined check increments the count, so
         * repeated calls move it forward.
         */
        fun shouldShowGuide(): Boolean {
            if (!Device.isWeatherReportAvailable() || GuideOptions.isFeatureSeen("reportWeatherButton")) {
                return false
            }
            if (Interpolator.shouldLaunch(GuideOptions.weatherReportGuideLaunchCount)) {
                return true
            }
            GuideOptions.weatherReportGuideLaunchCount = GuideOptions.weatherReportGuideLaunchCount + 1
            return false
        }
    }
}
