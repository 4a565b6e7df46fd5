/*
 * Round HUD button that opens the weather report screen. It can be shown only when the selected
 * location id is "#home", the window level is neither 2 nor 3, and AppConfig enables UGC. On phone
 * layouts it is shown only while the screen UI is enabled. Location and options events recompute
 * the permission on the background clock and post it to threadController, where it is copied into
 * the visible state. Stage size events re-run only the visibility check, synchronously.
 */
package app.screen2

import analytics.Analytics
import app.config.AppConfig
import app.hud.RsButton
import app.hud.DeviceType
import app.screen.BaseScreen
import app.thread.Clock
import rs.core.event.EventListener
import weather2.WeatherStage
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel

class ReportWeatherButton(private val view: BaseScreen) : RsButton() {
    /**
     * The view-thread copy of reportAllowed. It is updated only inside handleReportStateChanged,
     * so updateVisibility never reads a value the background thread is writing.
     */
    private var available = false
    private var reportAllowed = false
    private val locationListener: EventListener<Any?>
    private val optionsListener: EventListener<Any?>

    init {
        setMotionAllowed(true)

        pendingTextSkin = WeatherStage.instance.requireTexturePool().getRequiredImage("report_weather")
        setFocusTarget(view.screen.hudReadConflict)
        locationListener = EventListener { updateReportAvailability() }
        optionsListener = EventListener { updateReportAvailability() }
    }

    override var styleName: String = "round-button"

    private fun handleReportStateChanged() {
        if (isDisposed) return
        available = reportAllowed
        updateVisibility()
    }

    private fun onOrientationChange(e: Any?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        val screenType = view.screenLayout
        // For example, with available true a tablet layout always shows the button, while a phone
        // layout with the UI disabled hides it.
        isVisible = available && (screenType != DeviceType.PHONE || view.screen.isUiEnabled())
    }

    private fun onReportButtonClicked() {
        Analytics.logEvent("ugc_weather_button_action", null)
        Clock.mainThread.post { GuideOptions.markFeatureSeen("reportWeatherButton") }
        view.navigation.showWeatherReport()
    }

    private fun subscribeListeners() {
        if (isDisposed) return
        // Computed once before subscribing, so the initial state does not wait for the first model
        // event.
        updateReportAvailability()
        YoModel.locationManager.onChange.add(locationListener)
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unsubscribeListeners() {
        YoModel.locationManager.onChange.remove(locationListener)
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun updateReportAvailability() {
        Clock.background.checkThread()
        val e = YoModel.locationManager.selectedId == "#home"
        reportAllowed = view.windowLevel != 3 && view.windowLevel != 2 && AppConfig.isUgcEnabled() && e
        threadController.post { handleReportStateChanged() }
    }

    override fun onPressed() {
        Clock.background.post { this.onReportButtonClicked() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.background.post { subscribeListeners() }
        // The size listener is added on the stage thread immediately. Removal works because two
        // bound references to the same member of the same receiver compare equal.
        requireStage().sizeEvent.add(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().sizeEvent.remove(::onOrientationChange)
        Clock.background.post { unsubscribeListeners() }
    }
}
