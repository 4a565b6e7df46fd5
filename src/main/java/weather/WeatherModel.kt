package weather

/** The weather a landscape shows as it changes: the clouds' transition from one mode to the next. */
class WeatherModel {
    val transition = Transition()

    class Transition {
        val clouds = Clouds()

        /** How far the clouds have gone from [Clouds.left] to [Clouds.right], 0..1. */
        var progress = 0f

        fun progress(): Float = progress
    }

    class Clouds {
        val left = Side()
        val right = Side()
    }

    class Side {
        /** "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"; null when unknown. */
        var mode: String? = null

        fun mode(): String? = mode
    }
}
