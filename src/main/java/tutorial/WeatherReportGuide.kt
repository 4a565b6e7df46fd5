package tutorial

import app.hud.RsButton
import device.Device
import i18n.Localizer
import util.Interpolator
import yo.core.options.GuideOptions

class WeatherReportGuide(host: GuideController) : TooltipHint(host) {
    init {
        analyticsEvent = "ugc_weather_button_guide_launch"
        tooltipText = Localizer.translate("Fix Weather")
        hintName = "reportWeatherButton"
    }

    override fun getTargetButton(): RsButton {
        val loader = getTaskLoader()
        return loader.reportWeatherButton
    }

    override fun onDismiss() {
        super.onDismiss()
        // Increase launch counter.
        if (this.isExpired) {
            GuideOptions.weatherReportGuideLaunchCount = GuideOptions.weatherReportGuideLaunchCount + 1
        }
    }

    companion object {
        fun shouldShowGuide(): Boolean {
            if (!Device.isWeatherReportAvailable() || GuideOptions.isFeatureSeen("reportWeatherButton")) {
                return false
            }
            // This check is not pure: a declined launch raises the stored count.
            if (Interpolator.shouldLaunch(GuideOptions.weatherReportGuideLaunchCount)) {
                return true
            }
            GuideOptions.weatherReportGuideLaunchCount = GuideOptions.weatherReportGuideLaunchCount + 1
            return false
        }
    }
}
