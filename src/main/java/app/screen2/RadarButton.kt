/*
 * Round HUD button that opens the radar screen. It shows a radar icon when the selected location
 * has radar or its region is covered, and a map icon otherwise. It hides itself unless radar is
 * available. State is computed on Clock.background, which checkThread asserts, and the results are
 * posted to threadController, which applies them to the view unless the button has been disposed.
 * Location changes refresh only the icon, while remote-config changes refresh both icon and
 * availability. Adding to the stage subscribes and computes both once.
 */
package app.screen2

import analytics.Analytics
import app.hud.RsButton
import app.location.LocationInfoCache
import app.location.RadarCoverage
import platform.Platform
import app.screen.BaseScreen
import app.thread.Clock
import rs.core.event.EventListener
import rs.lib.mp.pixi.SubTextureImage
import weather2.WeatherStage
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel

class RadarButton(private val view: BaseScreen) : RsButton() {
    private var radarAvailable = false
    private val mapIcon: SubTextureImage
    private val radarIcon: SubTextureImage
    private val remoteConfigListener: (Any?) -> Unit
    private val locationListener: EventListener<Any?>

    init {
        mapIcon = WeatherStage.instance.requireTexturePool().getRequiredImage("ic_map_white_24dp")
        radarIcon = WeatherStage.instance.requireTexturePool().getRequiredImage("ic_radar_white_24dp")
        isInteractive = true
        setMotionAllowed(true)

        setFocusTarget(view.screen.hudReadConflict)
        pendingTextSkin = mapIcon
        remoteConfigListener = {
            refreshLocationIcon()
            updateRadarAvailability()
        }
        locationListener = EventListener { refreshLocationIcon() }
    }

    override var styleName: String = "round-button"

    private fun refreshLocationIcon() {
        Clock.background.checkThread()
        val locationManager = YoModel.locationManager
        // A null result from resolveId makes checkNotNull throw IllegalStateException, so this
        // needs a selected location that resolves.
        val locationId = locationManager.resolveId(locationManager.selectedId)
        checkNotNull(locationId)
        val locationInfo = LocationInfoCache.get(locationId)
        // Despite its name, isHome ends true when the cached info reports radar, or failing that
        // when RadarCoverage covers its region id. With no cached info it stays false and the map
        // icon is used.
        var isHome = false
        if (locationInfo != null) {
            isHome = locationInfo.hasRadar()
            if (!isHome) {
                isHome = RadarCoverage.isCovered(locationInfo.regionId)
            }
        }
        threadController.post { applyLocationIcon(isHome) }
    }

    private fun applyLocationIcon(home: Boolean) {
        if (isDisposed) return
        pendingTextSkin = when {
            home -> radarIcon
            else -> mapIcon
        }
    }

    private fun updateRadarAvailability() {
        Clock.background.checkThread()
        // Every condition must hold: window level neither 2 nor 3, platform support, and both
        // remote-config flags true. Any single false hides the button.
        val available = view.windowLevel != 3 && view.windowLevel != 2 && Platform.isRadarAvailable() && YoModel.remoteConfig.getBoolean("rallelix_radar_enabled") && YoModel.remoteConfig.getBoolean("show_radar_button")
        // Written on the background thread before posting, so applyRadarVisibility reads the value
        // computed here.
        radarAvailable = available
        threadController.post { applyRadarVisibility() }
    }

    private fun applyRadarVisibility() {
        if (isDisposed) return
        this.isVisible = radarAvailable
    }

    private fun onRadarButtonClicked() {
        Analytics.logEvent("radar_button_action", null)
        Clock.mainThread.post { GuideOptions.markFeatureSeen("radarButton") }
        view.navigation.showRadar()
    }

    private fun subscribeListeners() {
        // If the button was disposed before this posted call ran, nothing is subscribed, so no
        // listener is left on the model.
        if (isDisposed) return

        YoModel.locationManager.onChange.add(locationListener)
        YoModel.remoteConfig.onChange.add(remoteConfigListener)
        refreshLocationIcon()
        updateRadarAvailability()
    }

    private fun unsubscribeListeners() {
        YoModel.locationManager.onChange.remove(locationListener)
        YoModel.remoteConfig.onChange.remove(remoteConfigListener)
    }

    /**
     * The analytics log, the navigation and the posting of the guide mark to the main thread all
     * happen on the background clock rather than on the press thread.
     */
    override fun onPressed() {
        Clock.background.post { this.onRadarButtonClicked() }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        Clock.background.post { subscribeListeners() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.background.post { unsubscribeListeners() }
    }
}
