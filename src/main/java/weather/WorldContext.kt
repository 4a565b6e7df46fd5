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

    /** Dispatched when the weather is updated. */
    val onChange = EventSignal()

    /** Whether the weather was read (a location's weather loaded). */
    var isValid = false

    fun dispose() {
        disposed = true
    }

    override fun toString(): String = "WorldContext(disposed=$disposed)"
}
