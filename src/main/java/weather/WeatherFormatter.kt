package weather

import kotlinx.serialization.json.JsonObject

import app.temperature.TemperatureSample
import app.world.WeatherRecord
import units.UnitFormatter
import i18n.Localizer
import moment.MomentWeather

/** Weather as text for people. */
object WeatherFormatter {
    /** The sky and precipitation of the moment's weather, e.g. "Rain" or "Partly cloudy"; empty when unknown. */
    fun format(weather: MomentWeather): String {
        val state: WeatherRecord.State = weather.current
        when (state.precipitation.mode) {
            "rain" -> return Localizer.translate("Rain")
            "snow" -> return Localizer.translate("Snow")
            "mixed" -> return Localizer.translate("Rain and snow")
        }
        val key = when (state.clouds.mode) {
            "clear" -> "Clear"
            "fair" -> "Fair"
            "partlyCloudy" -> "Partly cloudy"
            "mostlyCloudy" -> "Mostly cloudy"
            "overcast" -> "Overcast"
            else -> return ""
        }
        return Localizer.translate(key)
    }

    /** The temperature in the selected units, e.g. "+5" ("+5°C" with [withUnit]); empty while unknown. */
    fun formatTemperature(temperature: TemperatureSample, withUnit: Boolean): String =
        if (!temperature.isProvided()) "" else UnitFormatter.formatValue("temperature", temperature.value, withUnit)

    /** The temperature of a server weather node ("temperature"."value"). */
    fun formatTemperature(weather: JsonObject, withUnit: Boolean): String =
        formatTemperature(app.world.WeatherRecord().apply { readJson(weather) }.value, withUnit)

    /** The place as settings name it: its name. */
    fun format(location: app.location.LocationInfo): String = location.getName()

    /** The provider's name as shown in the copyright bar: its id with a capital first letter. */
    fun formatProviderName(providerId: String): String =
        providerId.replaceFirstChar { it.uppercaseChar() }
}
