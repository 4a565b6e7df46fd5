package i18n

/** Gives the text shown for a key. The keys are the English texts, shown as they are. */
object Localizer {
    @JvmStatic
    fun translate(key: String): String = key
}
