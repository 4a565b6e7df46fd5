package i18n

import java.text.DateFormatSymbols
import java.util.Locale

/** Month and weekday names in the program's language. */
object DateFormats {
    private fun symbols(): DateFormatSymbols = DateFormatSymbols.getInstance(Locale(Localizer.getLanguage()))

    /** January first. */
    fun getMonthNames(): List<String> = symbols().months.filter { it.isNotEmpty() }

    /** Sunday first, as Calendar.DAY_OF_WEEK counts (1 = Sunday). */
    fun getWeekdayNames(): List<String> = symbols().weekdays.filter { it.isNotEmpty() }

    /** A local time (ms, its UTC fields read as local) as a short date in [language], e.g. "12/14/26". */
    fun formatDate(localTime: Long, language: String): String {
        val format = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale(language))
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return format.format(java.util.Date(localTime))
    }

}
