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

    /**
     * Where the wind blows from, [degrees] clockwise from north: one of 16 points ("NNE"), or its
     * long form ("North-northeast") when not [short]; [withDegrees] adds the degrees ("SW 225°").
     */
    fun formatDirection(degrees: Float, short: Boolean, withDegrees: Boolean): String {
        val index = Math.floorMod(Math.round(degrees / 22.5f), 16)
        var text = if (short) i18n.Localizer.translate(SHORT_POINTS[index]) else i18n.Localizer.translate(LONG_POINTS[index])
        if (withDegrees) text += " ${Math.round(degrees)}°"
        return text
    }

    private val SHORT_POINTS = listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    private val LONG_POINTS = listOf(
        "North", "North-northeast", "Northeast", "East-northeast", "East", "East-southeast", "Southeast", "South-southeast",
        "South", "South-southwest", "Southwest", "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"
    )

    /** The provider's name as shown in the copyright bar: its id with a capital first letter. */
    fun formatProviderName(providerId: String): String =
        providerId.replaceFirstChar { it.uppercaseChar() }
}
