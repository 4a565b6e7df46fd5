package time

/** The time formatter the radar labels its moments with: hours and minutes in the current format, with the date when asked. */
object ChickenAction {
    class TimeFormatter {
        fun isDateAlwaysShown(): Boolean = false

        fun formatTime(time: Long): String = TimeFormat.formatTime(time)

        fun formatDateTime(time: Long, withYear: Boolean, withWeekDay: Boolean): String {
            val date = java.text.SimpleDateFormat((if (withWeekDay) "EEE " else "") + (if (withYear) "d MMM yyyy" else "d MMM"), java.util.Locale.US)
            date.timeZone = java.util.TimeZone.getTimeZone("GMT")
            return date.format(time) + " " + formatTime(time)
        }
    }

    fun timeFormatter(): TimeFormatter = TimeFormatter()
}
