package app.weather

/** How heavy the precipitation that a weather icon shows is, from none to heavy. */
enum class PrecipitationLevel {
    NONE, LIGHT, REGULAR, HEAVY;

    companion object {
        /** Above 0 when [a] is heavier than [b], 0 when equal, below 0 when lighter. */
        fun compare(a: PrecipitationLevel, b: PrecipitationLevel): Int = a.compareTo(b)

        /** The level of the weather's intensity ("light", "regular", "heavy"); none for anything else. */
        fun of(intensity: String?): PrecipitationLevel = when (intensity) {
            "light" -> LIGHT
            "regular" -> REGULAR
            "heavy" -> HEAVY
            else -> NONE
        }
    }
}
