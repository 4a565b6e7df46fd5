package weather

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
    }

    fun dispose() {
        disposed = true
    }

    override fun toString(): String = "WorldContext(disposed=$disposed)"
}
