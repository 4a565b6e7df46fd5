package time

/** A length of time in hours as hours and minutes, e.g. 10.5 as "10:30" (moment.AstroLabels' day length). */
object HourFormatter {
    @JvmStatic
    fun format(hours: Float): String {
        val minutes = Math.round(hours * 60)
        return "${minutes / 60}:${(minutes % 60).toString().padStart(2, '0')}"
    }
}
