package time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A GMT time as text in a clock-time format: the time alone, or after its date (the full date with
 * the year); in GMT, or in the device's time zone unless [isUtc] (moment.AstroLabels' sun times).
 */
object DateFormatter {
    @JvmStatic
    fun format(format: TimeFormat, time: Long, isFullDate: Boolean, isTimeOnly: Boolean, isUtc: Boolean): String {
        val shown = if (isUtc) time else time + TimeZone.getDefault().getOffset(time)
        if (isTimeOnly) return format.format(shown)
        val date = SimpleDateFormat(if (isFullDate) "d MMMM yyyy" else "d MMM", Locale.getDefault())
        date.timeZone = TimeZone.getTimeZone("GMT")
        return date.format(shown) + " " + format.format(shown)
    }
}
