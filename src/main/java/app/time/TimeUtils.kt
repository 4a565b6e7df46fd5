package app.time

import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The calendar shared by time calculations and its zone. */
object TimeUtils {
    private val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    fun calendar(): Calendar = calendar

    /** Sets [calendar]'s zone to one [offsetHours] east of GMT. */
    fun setTimeZone(calendar: Calendar, offsetHours: Float) {
        val offset = Math.round(offsetHours * 3600000f)
        calendar.timeZone = SimpleTimeZone(offset, "GMT" + (if (offset >= 0) "+" else "") + offsetHours)
    }
}
