package app.payment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DateParser {

    /**
     * Parses a UTC timestamp with milliseconds and a literal 'Z' suffix,
     * e.g. 2023-09-25T10:20:30.000Z
     */
    fun parse(time: String): Date = requireNotNull(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("ru", "RU")).apply {
        // The suffix is matched as a literal, so the zone must be forced to UTC; otherwise the
        // device default zone would shift the result.
        timeZone = TimeZone.getTimeZone("UTC")
    }.parse(time))
}
