package payment

import viewmodel.WeatherSettingsViewModel

/**
 * The summary of the weather settings' item 5 for the location. The weather settings show no item
 * 5, so there is nothing to sum up.
 */
class PaymentRepository3(private val location: WeatherSettingsViewModel.SettingsLocation) {
    fun summary(): CharSequence = ""
}
