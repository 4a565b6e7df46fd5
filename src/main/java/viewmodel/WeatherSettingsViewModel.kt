package viewmodel

import androidx.lifecycle.ViewModel
import app.location.LocationInfo
import app.location.LocationInfoCache
import i18n.Localizer
import rs.core.event.Signal
import state.ButtonState
import state.DialogState
import state.NavigationState
import state.SwitchState
import weather.WeatherFormatter
import weather.WeatherStore
import yo.lib.mp.model.YoModel

/**
 * The weather settings of the selected location: the location (item 0) and the providers of its
 * current weather (1) and forecast (2), whose rows open their provider lists (the screen's request
 * codes 1 and 2). A list's result refreshes the rows.
 */
class WeatherSettingsViewModel : ViewModel() {
    val properties = Signal<PropertyState>()
    val summaryProperties = Signal<PropertyState>()
    val headerProperties = Signal<PropertyState>()
    val navigation = Signal<NavigationState>()
    val buttons = Signal<ButtonState>()
    val switchA = Signal<SwitchState>()
    val switchB = Signal<SwitchState>()
    val switchC = Signal<SwitchState>()
    var promptHandler: ((DialogState) -> Unit)? = null
    var confirmHandler: ((DialogState) -> Unit)? = null
    val locationInfo = SettingsLocation(YoModel.locationManager.selectedId)

    fun start() {
        headerProperties.dispatch(PropertyState(0, Localizer.translate("Location"), ""))
        emitProviders()
    }

    fun stop() {
        properties.removeAll()
        summaryProperties.removeAll()
        headerProperties.removeAll()
    }

    /** A provider list closed: the rows show the providers picked now. */
    fun selectItem(requestCode: Int) = emitProviders()

    fun onPropertyClicked(id: Int) {
        if (id == 1 || id == 2) navigation.dispatch(NavigationState(id))
    }

    /** The screen shows no switch and asks nothing, so there is nothing to answer. */
    fun onSwitchChanged(isChecked: Boolean, state: SwitchState) {
    }

    fun onPromptYes() {
    }

    fun onPromptNo() {
    }

    fun onConfirmYes() {
    }

    fun onCancel() {
    }

    private fun emitProviders() {
        properties.dispatch(PropertyState(1, Localizer.translate("Current weather"), providerName("current")))
        properties.dispatch(PropertyState(2, Localizer.translate("Weather forecast"), providerName("forecast")))
    }

    private fun providerName(requestId: String): String =
        WeatherStore.getProviderId(locationInfo.locationId, requestId)?.let { WeatherFormatter.formatProviderName(it) }
            ?: Localizer.translate("Default")

    /** The location the settings are for: an id or "#home", and its info once known. */
    class SettingsLocation(val locationId: String) {
        fun location(): LocationInfo? = LocationInfoCache.get(YoModel.locationManager.resolveId(locationId))
    }
}
