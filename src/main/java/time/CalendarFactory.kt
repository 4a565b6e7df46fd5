package time

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Calendars for the program's times, which are kept as GMT (local times as if at GMT). */
object CalendarFactory {
    fun create(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
}
