package i18n

object Translator {
    fun translate(key: String): String = Localizer.translate(key)
}
