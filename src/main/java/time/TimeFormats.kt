package time

import android.text.format.DateFormat
import app.system.SystemContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Formats of a time of day; the program's times are local times kept as GMT milliseconds. */
object TimeFormats {
    class TimeFormat {
        /**
         * The time of day of [time], with or without seconds; with [deviceClock] in the device's
         * 12- or 24-hour clock, else in 24 hours.
         */
        fun format(time: Long, withSeconds: Boolean, deviceClock: Boolean): String? {
            val twelveHours = deviceClock && !DateFormat.is24HourFormat(SystemContext.requireInstance().appContext)
            var pattern = if (twelveHours) "h:mm a" else "HH:mm"
            if (withSeconds) pattern = pattern.replace("mm", "mm:ss")
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone("GMT")
            return format.format(time)
        }
    }

    private val default = TimeFormat()

    fun getDefault(): TimeFormat = default
}
