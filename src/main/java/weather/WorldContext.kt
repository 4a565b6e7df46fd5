package weather

import rs.core.event.EventSignal

/**
 * The weather at a moment of a location, as the landscape and its actors read it. Filled by the
 * moment's weather loading; this holds only what callers in the build read so far.
 */
class WorldContext {
    private var disposed = false

    /** The sky: clouds. */
    val sky = Sky()

    class Sky {
        val clouds = Clouds()
    }

    class Clouds {
        /** The part of the sky covered, 0..1. */
        var cover: Float = 0f
    }

    /** The current weather. */
    val current = Current()

    class Current {
        /** Visibility, meters; NaN when unknown. */
        var visibility: Float = Float.NaN

        /** Air temperature, degrees Celsius; NaN when unknown. */
        var temperature: Float = Float.NaN

        /** Wind speed, m/s; NaN when unknown. */
        var windSpeed: Float = Float.NaN

        /** What falls from the sky now. */
        val precipitation = Precipitation()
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

    fun dispose() {
        disposed = true
    }

    override fun toString(): String = "WorldContext(disposed=$disposed)"

    /** Whether it is night: no daylight (read by the valley's firs, h13). */
    var night = false

    fun isNight(): Boolean = night

    /** Whether it rains now. */
    fun isRainy(): Boolean = current.precipitation.isRain()
}
