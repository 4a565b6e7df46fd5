package app.location

/**
 * The public holidays of a location. The program holds no holiday data yet, so no day is a
 * holiday.
 */
class HolidayCalendar {
    /** Whether the day of [localTime] (ms, local) is a holiday. */
    fun isHoliday(localTime: Long): Boolean = false
}
