package text

object TextFormat {
    /** Indents the lines of a nested description by one tab more than its parent's. */
    @JvmStatic
    fun format(text: String): String = text.replace("\n", "\n\t")

    /** Two digits, a leading zero below 10: 5 gives "05". */
    @JvmStatic
    fun formatTwoDigits(n: Int): String = if (n in 0..9) "0$n" else n.toString()

    /** A date line: "Monday, December 14" for US English, "Monday, 14 December" for other locales. */
    @JvmStatic
    fun formatDate(month: String, weekDay: String, dayOfMonth: String, locale: String): String =
        if (locale == "en_us") "$weekDay, $month $dayOfMonth" else "$weekDay, $dayOfMonth $month"
}
