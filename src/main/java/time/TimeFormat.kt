package time

import rs.core.event.EventSignal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L

/**
 * A clock-time format given by a date pattern: "H:mm" style patterns are 24-hour, "h:mm" ones
 * 12-hour. The format in use is current(); setting it with setDefault dispatches onChange. Times
 * are formatted as given (local times are GMT ms shifted by the location offset).
 */
class TimeFormat private constructor(private val pattern: String) {
    val is24Hour: Boolean
        get() = pattern.contains('H') || pattern.contains('k')

    private val formatter = SimpleDateFormat(if (is24Hour) "H:mm" else "h:mm a", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /** Hours and minutes of [time]. */
    fun format(time: Long): String = synchronized(formatter) { formatter.format(time) }

    /** The hour of [time]: 0-23, or 1-12 in a 12-hour format. */
    fun formatHours(time: Long): String {
        val h = Math.floorMod(time, DAY_MS) / HOUR_MS
        return if (is24Hour) h.toString() else (if (h % 12 == 0L) 12 else h % 12).toString()
    }

    /** "AM" or "PM" of [time] in a 12-hour format, "" in a 24-hour one. */
    fun formatAmPm(time: Long): String {
        if (is24Hour) return ""
        return if (Math.floorMod(time, DAY_MS) / HOUR_MS < 12) "AM" else "PM"
    }

    companion object {
        val onChange = EventSignal()

        private var current = TimeFormat("H:mm")

        @JvmStatic
        fun current(): TimeFormat = current

        @JvmStatic
        fun fromPattern(pattern: String): TimeFormat? = if (pattern.isEmpty()) null else TimeFormat(pattern)

        @JvmStatic
        fun setDefault(format: TimeFormat) {
            current = format
            onChange.dispatch(format)
        }

        /** [time] in the current format. */
        @JvmStatic
        fun formatTime(time: Long): String = current.format(time)
    }
}
