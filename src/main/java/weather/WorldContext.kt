package weather

import rs.core.event.EventSignal

/**
 * The weather at a moment of a location, as the landscape and its actors read it. Filled by the
 * moment's weather loading; this holds only what callers in the build read so far.
 */
class WorldContext {
    /** The moment this weather is at; set by the landscape context that holds it. */
    lateinit var moment: time.WeatherState

    private var disposed = false

    /** The sky: clouds. */
    val sky = Sky()

    inner class Sky {
        val clouds = Clouds()

        /** What falls from the sky now (the current weather's). */
        val precipitation: Precipitation
            get() = current.precipitation

        fun hasPrecipitation(): Boolean = precipitation.isActive()
    }

    class Clouds {
        /** The part of the sky covered, 0..1. */
        var cover: Float = 0f

        /** "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"; null when unknown. */
        var mode: String? = null
    }

    /** The current weather. */
    val current = Current()

    /** The current weather, as its readers name it. */
    val weather: Current
        get() = current

    class Current {
        /** Visibility, meters; NaN when unknown. */
        var visibility: Float = Float.NaN

        /** Air temperature, degrees Celsius; NaN when unknown. */
        var temperature: Float = Float.NaN

        /** Wind speed, m/s; calm (0) when unknown. */
        var windSpeed: Float = 0f

        /** What falls from the sky now. */
        val precipitation = Precipitation()

        /** Whether a thunderstorm is on. */
        var thunderstorm = false

        /** The weather's state: this weather. */
        val state: Current
            get() = this

        val isRaining: Boolean
            get() = precipitation.isRain()

        val isSnowing: Boolean
            get() = precipitation.isSnow()
    }

    class Precipitation {
        /** "rain" or "snow"; null when nothing falls. */
        var mode: String? = null

        /** "light", "regular" or "heavy"; null when nothing falls. */
        var intensity: String? = null

        fun isActive(): Boolean = mode != null

        fun isRain(): Boolean = mode == "rain"

        fun isSnow(): Boolean = mode == "snow"
    }

    /** Whether the sky is clear: clouds cover under a tenth of it and nothing falls. */
    fun isClear(): Boolean = sky.clouds.cover < 0.1f && !current.precipitation.isActive()

    /** Whether the sky is overcast: clouds cover nine tenths of it or more. */
    fun isOvercast(): Boolean = sky.clouds.cover >= 0.9f

    /** Whether anything falls from the sky now. */
    fun hasPrecipitation(): Boolean = current.precipitation.isActive()

    /** Whether rain falls now. */
    fun isRainy(): Boolean = current.precipitation.isRain()

    /** The air temperature, degrees Celsius; NaN when unknown. */
    val temperature = Reading { current.temperature }

    /** The sun: its level is its elevation over the horizon, degrees (NaN when unknown). */
    val sun = Sun()

    class Sun {
        var elevation = Float.NaN

        /** The elevation, degrees. */
        val altitude: Float
            get() = elevation
        val level = Reading { elevation }
    }

    /** A value read where it is held. */
    class Reading(private val read: () -> Float) {
        fun getValue(): Float = read()
    }

    /** The season id of the moment ("winter", "summer"...); null when unknown. */
    var season: String? = null

    /** Whether the sun is up. */
    fun isDaytime(): Boolean = sun.elevation > 0f

    /** Whether the sun is down (false while its elevation is unknown). */
    fun isNight(): Boolean = sun.elevation <= 0f

    /** Wind: its speed, m/s (the current weather's). */
    val wind = Wind()

    inner class Wind {
        val speed: Float
            get() = current.windSpeed

        fun speed(): Float = speed
    }

    /** The weather's conditions: a storm is a thunderstorm. */
    val conditions = Conditions()

    inner class Conditions {
        val isStormy = Flag { current.thunderstorm }
    }

    /** A yes-or-no value read where it is held. */
    class Flag(private val read: () -> Boolean) {
        fun getValue(): Boolean = read()
    }

    /**
     * Takes the moment model's weather at its moment: temperature, wind, precipitation, clouds,
     * the sun's elevation and the season; then dispatches [onChange].
     */
    fun update(model: moment.MomentModel) {
        val season = if (model.location.info() != null) model.momentDay.getSeasonId() else null
        update(model.weather.current, model.weather.temperature.value, model.astro.sunElevation.toFloat(), season, model.isWeatherReady())
    }

    /**
     * Takes the weather [state] with its [temperature], the sun's [sunElevation] and the [season]:
     * mixed precipitation falls as snow, of regular intensity when none is given; unknown wind is
     * calm; a cloud mode covers its part of the sky.
     */
    fun update(state: app.world.WeatherRecord.State, temperature: Float, sunElevation: Float, season: String?, valid: Boolean) {
        current.temperature = temperature
        current.windSpeed = state.wind.speed.takeUnless { it.isNaN() } ?: 0f
        current.precipitation.mode = state.precipitation.mode?.let { if (it == "mixed") "snow" else it }
        current.precipitation.intensity = current.precipitation.mode?.let { state.precipitation.intensity ?: "regular" }
        sky.clouds.cover = CLOUD_COVER[state.clouds.mode] ?: 0f
        sky.clouds.mode = state.clouds.mode
        current.thunderstorm = state.thunderstorm
        sun.elevation = sunElevation
        this.season = season
        isValid = valid
        onChange.dispatch(this)
    }

    companion object {
        /** The part of the sky each cloud mode covers. */
        private val CLOUD_COVER = mapOf("clear" to 0f, "fair" to 0.25f, "partlyCloudy" to 0.5f, "mostlyCloudy" to 0.75f, "overcast" to 1f)
    }

    /** Dispatched when the weather is updated. */
    val onChange = EventSignal()

    /** Chances of weather-driven events over time, e.g. of migratory bird flights. */
    val chances = app.chance.ChanceProvider()

    /** Whether the weather was read (a location's weather loaded). */
    var isValid = false

    private var fastMode = false
    private var running = true

    /** Whether the world's time runs fast (a time-lapse); actors then run faster. */
    fun isFastMode(): Boolean = fastMode

    fun setFastMode(value: Boolean) {
        fastMode = value
    }

    /** Whether the world's time runs; stopped, the actors stay idle. */
    fun isRunning(): Boolean = running

    fun setRunning(value: Boolean) {
        running = value
    }

    /** Whether the world's time is stopped, so scenes do not begin. */
    fun isBlocked(): Boolean = !running

    fun dispose() {
        disposed = true
    }

    override fun toString(): String = "WorldContext(disposed=$disposed)"

    /** What is set up in the world; nothing places fixtures yet, so it stays empty. */
    val context = Context()

    class Context {
        val fixtures = ArrayList<Any>()
    }
}
