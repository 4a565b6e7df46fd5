package app.world

import app.temperature.TemperatureSample
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The weather at one time: observed (current weather) or forecast (one forecast interval). */
class WeatherRecord {
    /** When the weather was observed or is forecast for, GMT ms (0 when unknown). */
    val time = Time()

    /** Air temperature. */
    val value = TemperatureSample()

    val state = State()

    /** The provider that made the record (its id), and the provider's web page, when known. */
    var providerId: String? = null
    var providerUrl: String? = null

    /** Reads a server weather node (current weather or a forecast interval); missing values stay unknown. */
    fun readJson(json: JsonObject?) {
        value.value = JsonHelper.getFloat(JsonHelper.getObjectAtPath(json, "temperature"), "value")
        state.clouds.mode = JsonHelper.getString(JsonHelper.getObjectAtPath(json, "sky"), "clouds")
        val precipitation = JsonHelper.getObjectAtPath(json, "precipitation")
        state.precipitation.mode = JsonHelper.getString(precipitation, "mode")?.takeIf { it != "no" }
        state.precipitation.value = JsonHelper.getFloat(precipitation, "probability")
        state.precipitation.intensity = JsonHelper.getString(precipitation, "intensity")
        val level = app.weather.PrecipitationLevel.of(state.precipitation.intensity)
        sky.precipitation.intensity = if (state.precipitation.mode == null) Float.NaN else level.ordinal.toFloat()
        val wind = JsonHelper.getObjectAtPath(json, "wind")
        state.wind.speed = JsonHelper.getFloat(wind, "speed")
        state.wind.gust = JsonHelper.getFloat(wind, "gust")
        state.wind.direction = JsonHelper.getFloat(wind, "direction")
        state.thunderstorm = JsonHelper.getBoolean(json, "thunderstorm")
    }

    class Time {
        var value: Long = 0L
    }

    /** The sky as the weather icon shows it. */
    val sky = Sky()

    class Sky {
        /** The sky's opacity, 0..1; NaN when unset. */
        var opacity: Float = Float.NaN

        fun hasOpacity(): Boolean = !opacity.isNaN()

        val precipitation = SkyPrecipitation()
    }

    class SkyPrecipitation {
        /** How strong the precipitation is: 1 light, 2 regular, 3 heavy; NaN without precipitation. */
        var intensity: Float = Float.NaN
    }

    class State {
        val precipitation = Precipitation()
        val clouds = Clouds()
        val wind = Wind()

        /** Whether a thunderstorm is on. */
        var thunderstorm = false
    }

    class Wind {
        /** Wind speed, m/s; NaN when unknown. */
        var speed: Float = Float.NaN

        /** Gusts, m/s; NaN when none are given. */
        var gust: Float = Float.NaN

        /** Where the wind blows from, degrees clockwise from north; NaN when variable or unknown. */
        var direction: Float = Float.NaN
    }

    class Clouds {
        /** "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"; null when unknown. */
        var mode: String? = null

        fun value(): String? = mode
    }

    class Precipitation {
        /** "rain", "snow", "mixed" or null for none. */
        var mode: String? = null

        /** "light", "regular" or "heavy"; null when unknown. */
        var intensity: String? = null

        /** Snow on the ground, cm; NaN when unknown. */
        val snowDepth = SnowDepth()

        fun hasRain(): Boolean = mode == "rain" || mode == "mixed"

        fun hasSnow(): Boolean = mode == "snow" || mode == "mixed"

        /** Chance of precipitation as a fraction (0.35 is 35%); NaN when the provider gives none. */
        var value: Float = Float.NaN

        fun isProvided(): Boolean = !value.isNaN()
    }

    class SnowDepth {
        var value: Float = Float.NaN
    }

    /** The provider's web page (providerUrl), null when not known. */
    fun getUrl(): String? = providerUrl
}
