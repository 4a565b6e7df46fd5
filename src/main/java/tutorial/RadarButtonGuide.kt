/*
 * Shows a tooltip hint on the radar button. The text says Radar when the selected location has
 * radar or its region is covered, and Map otherwise, followed by a line about rain and clouds. The
 * companion decides whether to launch, and an expired dismissal advances the launch count.
 */
package tutorial

import app.hud.RsButton
import platform.Platform
import i18n.Localizer
import app.location.LocationInfoCache
import app.location.LocationModel
import app.location.RadarCoverage
import util.Interpolator
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel

class RadarButtonGuide(host: GuideController) : TooltipHint(host) {
    init {
        setAnalyticsEvent("radar_button_guide_launch")
        setHintText("radarButton")
        val locationManager = YoModel.locationManager
        // This throws when the selected id resolves to null. A missing cache entry only falls back
        // to the Map text.
        val id = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val info = LocationInfoCache.get(id)
        val isRadar = info != null && (info.hasRadar() || RadarCoverage.isCovered(info.regionId))
        val mapTooltip = Localizer.translate("Map")
        val str = (if (isRadar) Localizer.translate("Radar") else mapTooltip) + "\n" + Localizer.translate("See where rain and clouds are moving.")
        setTooltipText(str)
    }

    companion object {
        /**
         * The checks run in order: radar availability with neither feature seen, then the remote
         * flag, then a loaded forecast timeline for the selected location. The timeline is read
         * through a temporary model that is disposed before returning. After that, the launch
         * check runs, and each declined check increments the count.
         */
        val shouldShowGuide: Boolean
            get() {
                if (!Platform.isRadarAvailable() || GuideOptions.isFeatureSeen("radarButton") || GuideOptions.isFeatureSeen("radar")) {
                    return false
                }
                if (!YoModel.remoteConfig.getBoolean("show_radar_button")) {
                    return false
                }
                var forecastReceived = false
                val locationManager = YoModel.locationManager
                val locationModel = LocationModel(locationManager, "checkForecastForRadarGuide")
                val id = locationManager.selectedId
                locationModel.select(id)
                val holder = locationModel.forecast.timeline
                if (holder.isLoaded()) {
                    forecastReceived = true
                }
                locationModel.dispose()
                if (!forecastReceived) {
                    return false
                }
                if (Interpolator.shouldLaunch(GuideOptions.radarGuideLaunchCount)) {
                    return true
                }
                GuideOptions.radarGuideLaunchCount = GuideOptions.radarGuideLaunchCount + 1
                return false
            }

    }

    override fun getTarget(): RsButton {
        val loader = getTaskLoader()
        return loader.radarButton
    }

    override fun doDismiss() {
        super.doDismiss()
        if (this.isExpired()) {
            GuideOptions.radarGuideLaunchCount = GuideOptions.radarGuideLaunchCount + 1
        }
    }

}
