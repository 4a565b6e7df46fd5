package datetime

object DateUtil {
    /** The local time of a GMT [time] at a place [timeZone] hours from GMT. */
    fun toLocalTime(time: Long, timeZone: Float): Long = time + (timeZone * 3600000L).toLong()
}
