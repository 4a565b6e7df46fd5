package time

import rs.core.event.EventSignal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Time values: milliseconds since the epoch, GMT. A local time is the same kind of value shifted
 * by the zone's offset, so its GMT fields read the local wall clock. 0 stands for "unset".
 */
object Clock {
    private const val HOUR = 3_600_000L
    const val DAY = 86_400_000L

    private const val UNSET = 0L
    private const val FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Added to the system time, so debug tools can move the app's clock. */
    private var debugTimeDelta = 0L

    /** Dispatched when the debug time shift changes the current time. */
    @JvmField
    val onTimeChange = EventSignal()

    @JvmStatic
    fun now(): Long = System.currentTimeMillis() + debugTimeDelta

    /** The current time at a place whose time zone is [timeZone] hours from GMT. */
    fun localTime(timeZone: Float): Long = now() + (timeZone * 3600000L).toLong()

    @JvmStatic
    fun setDebugTime(delta: Long) {
        if (debugTimeDelta == delta) {
            return
        }
        debugTimeDelta = delta
        onTimeChange.dispatch()
    }

    @JvmStatic
    fun isNaN(time: Long): Boolean = time == UNSET

    /** Month is 1-based. */
    @JvmStatic
    fun makeTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        val c = gmtCalendar(0L)
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    /** Unset formats as an empty string, which parse reads back as unset. */
    @JvmStatic
    fun format(time: Long): String = if (isNaN(time)) "" else formatter().format(time)

    @JvmStatic
    fun parse(text: String?): Long {
        if (text.isNullOrEmpty()) {
            return UNSET
        }
        return try {
            formatter().parse(text)?.time ?: UNSET
        } catch (e: ParseException) {
            UNSET
        }
    }

    @JvmStatic
    fun diff(a: Long, b: Long): Long = a - b

    /** Positive when a is later than b; without the year only the position within a year counts. */
    @JvmStatic
    fun compare(a: Long, b: Long, useYear: Boolean): Long {
        if (useYear) {
            return a - b
        }
        return timeOfYear(a) - timeOfYear(b)
    }

    @JvmStatic
    fun shiftByHours(time: Long, hours: Float): Long = time + (hours * HOUR).toLong()

    /** GMT to the device's local time. */
    @JvmStatic
    fun toLocalTime(time: Long): Long = time + TimeZone.getDefault().getOffset(time)

    @JvmStatic
    fun startOfDay(time: Long): Long = time - Math.floorMod(time, DAY)

    /** Whole days from b to a, counted between day starts. */
    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = (startOfDay(a) - startOfDay(b)) / DAY

    /** 1-based. */
    @JvmStatic
    fun getMonth(time: Long): Int = gmtCalendar(time).get(Calendar.MONTH) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_MONTH)

    /** The GMT calendar year of [time]. */
    @JvmStatic
    fun getYear(time: Long): Int = gmtCalendar(time).get(Calendar.YEAR)

    @JvmStatic
    fun dayOfYear(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_YEAR)

    /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
    @JvmStatic
    fun weekDay(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun hourOf(time: Long): Int = (Math.floorMod(time, DAY) / HOUR).toInt()

    @JvmStatic
    fun minuteOf(time: Long): Int = (Math.floorMod(time, HOUR) / 60_000L).toInt()

    /** Start of today's local day at a place [offset] hours from GMT, in local time. */
    @JvmStatic
    fun dayStartGmt(offset: Float): Long = startOfDay(shiftByHours(now(), offset))

    /** [hours] into the day of [time], e.g. 23.5 is 23:30. */
    @JvmStatic
    fun atHourOfDay(time: Long, hours: Float): Long = startOfDay(time) + (hours * HOUR).toLong()

    /** The local day start, at a place [offset] hours from GMT, of a GMT time. */
    @JvmStatic
    fun shiftLocal(time: Long, offset: Float): Long = startOfDay(shiftByHours(time, offset))

    /** A local time at a place [timeZone] hours from GMT, to GMT. */
    @JvmStatic
    fun toUtc(localTime: Long, timeZone: Float): Long = shiftByHours(localTime, -timeZone)

    /** Month, day and time of day as one sortable value, the same for every year. */
    private fun timeOfYear(time: Long): Long {
        val c = gmtCalendar(time)
        val day = c.get(Calendar.MONTH) * 32 + c.get(Calendar.DAY_OF_MONTH)
        return day * DAY + Math.floorMod(time, DAY)
    }

    private fun gmtCalendar(time: Long): Calendar {
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
        c.timeInMillis = time
        return c
    }

    private fun formatter(): SimpleDateFormat {
        val f = SimpleDateFormat(FORMAT, Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return f
    }

    /** A date "yyyy-MM-dd" as the GMT time of its midnight; 0 when missing or not a date. */
    fun parseDate(text: String?): Long = parseWith(text, "yyyy-MM-dd")

    /** A time of day "HH:mm" in ms from midnight, or a whole time as [format] writes it; 0 when missing or not a time. */
    fun currentTimeMillis(): Long = now()

    fun getMinute(time: Long): Int = minuteOf(time)

    /** The local time of a GMT [time] at a place [offset] hours from GMT. */
    fun utcToLocal(time: Long, offset: Float): Long = shiftByHours(time, offset)

    /** Whole days from today (GMT) to the day of [time]: 0 today, 1 tomorrow, -1 yesterday. */
    fun daysFromToday(time: Long): Int = daysBetween(time, now()).toInt()

    fun parseTime(text: String?): Long = if (text != null && text.length > 5) parse(text) else parseWith(text, "HH:mm")

    private fun parseWith(text: String?, pattern: String): Long {
        if (text == null) return UNSET
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return try {
            f.parse(text)?.time ?: UNSET
        } catch (e: ParseException) {
            UNSET
        }
    }

    /** The month of [time] (GMT), 0 for January. */
    fun month(time: Long): Int = CalendarFactory.create().apply { timeInMillis = time }.get(java.util.Calendar.MONTH)

    /** [hours] as milliseconds. */
    fun toMillis(hours: Float): Long = (hours * 3_600_000L).toLong()

    /** The hour of the day of [time], with its fraction (13:30 is 13.5). */
    fun toHours(time: Long): Float = Math.floorMod(time, DAY) / HOUR.toFloat()

    /** Where the hour hand of local [time] points, in hours on a 12-hour dial (15:30 is 3.5). */
    fun hoursAngle(time: Long): Float = Math.floorMod(time, DAY) / HOUR.toFloat() % 12

    /** Where the minute hand points, in minutes (15:30:30 is 30.5). */
    fun minutesAngle(time: Long): Float = Math.floorMod(time, HOUR) / 60_000f

    /** Where the second hand points, in seconds. */
    fun secondsAngle(time: Long): Float = Math.floorMod(time, 60_000L) / 1000f

    // The names the time bar's layers use.
    fun isUnset(time: Long): Boolean = isNaN(time)

    fun floorToDay(time: Long): Long = startOfDay(time)

    fun localNow(timeZone: Float): Long = localTime(timeZone)

    fun localToGmt(time: Long, timeZone: Float): Long = toUtc(time, timeZone)

    fun getHour(time: Long): Int = hourOf(time)

    fun getHourFloat(time: Long): Float = toHours(time)

    /** Sets the clock to [time] (GMT ms): the debug time delta follows. */
    @JvmStatic
    fun setTime(time: Long) = setDebugTime(time - System.currentTimeMillis())

    /** GMT ms of the date and time given in the fields of a calendar date (month 1 to 12). */
    @JvmStatic
    fun date(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).run {
            clear()
            set(year, month - 1, day, hour, minute, second)
            timeInMillis
        }

    /** [value] in [pattern] ("%.4f"), with a dot for the decimal point. */
    fun format(value: Double, pattern: String): String = String.format(Locale.US, pattern, value)
}
