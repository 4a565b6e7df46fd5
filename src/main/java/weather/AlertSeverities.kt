package weather

/**
 * The alert severities the weather server sends (CAP's scale, from "unknown" up to "extreme"), the
 * alert icons it may name, and the icon shown for a severity when an alert names none.
 */
object AlertSeverities {
    private val SEVERITIES = listOf("unknown", "minor", "moderate", "severe", "extreme")

    private val ICONS = setOf("wind", "rain", "snow", "ice", "thunderstorm", "fog", "heat", "cold", "flood", "fire")

    fun severities(): List<String> = SEVERITIES

    fun icons(): Set<String> = ICONS

    /** Positive when [a] is more severe than [b]; values not on the scale rank as "unknown". */
    fun compare(a: String, b: String): Int = rank(a).compareTo(rank(b))

    fun isKnown(severity: String): Boolean = severity in SEVERITIES

    fun defaultIcon(severity: String): String = "alert_" + (if (rank(severity) > 0) severity else "unknown")

    private fun rank(severity: String): Int = SEVERITIES.indexOf(severity).coerceAtLeast(0)
}
