package weatherdata

import app.world.WeatherRecord
import kotlin.math.abs

/** The wind of a weather record as the wind widget reads it: speed, gusts and direction. */
class Wind(private val record: WeatherRecord.Wind) {
    /** A speed in m/s; NaN when unknown. */
    class Speed(private val value: Float) {
        fun getValue(): Float = value

        /** Calm on the Beaufort scale: under 0.5 m/s. */
        val isCalm: Boolean
            get() = abs(value) < 0.5f
    }

    /** Where the wind blows from, in degrees; variable when the record gives a speed but no direction. */
    class Direction(private val value: Float) {
        fun getValue(): Float = value

        val isVariable: Boolean
            get() = value.isNaN()
    }

    val speed = Speed(record.speed)
    val gust = Speed(record.gust)
    val direction = Direction(record.direction)

    /** Set when the record holds no wind at all. */
    val error: String?
        get() = if (record.speed.isNaN() && record.direction.isNaN()) "no wind" else null

    override fun toString(): String = "Wind(speed=${record.speed}, gust=${record.gust}, direction=${record.direction})"
}
