package i18n

object Translator {
    fun translate(key: String): String = Localizer.translate(key)

    /** The language of the current locale ("en"). */
    fun languageCode(): String = Localizer.getLanguage()
}
