package app.screen

import app.preload.AppWindow

/** Opens the native pages the screen's buttons lead to (radar, alerts, weather report) through the window's native UI. */
class ScreenNavigation(private val window: AppWindow) {
    fun showRadar() = window.nativeUi.openRadar()

    /** The list of the location's alerts. */
    fun showAlerts(locationId: String) = window.nativeUi.openAlerts(locationId, null)

    /** One alert of the location. */
    fun showAlert(locationId: String, alertId: String) = window.nativeUi.openAlerts(locationId, alertId)

    fun showWeatherReport() = window.nativeUi.openWeatherReport()
}
