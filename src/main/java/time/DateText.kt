package time

/** Short date texts put together from already translated parts. */
object DateText {
    /** Languages that write the month before the day ("Dec 14"); the others write "14 Dec". */
    private val monthFirst = setOf("en", "zh", "ja", "ko", "hu", "lt", "lv")

    /** The day of a month, e.g. "Dec 14" for English, "14 Dec" for most other languages. */
    fun formatMonthDay(month: String, day: String, locale: String?): String =
        if (locale in monthFirst) "$month $day" else "$day $month"
}
