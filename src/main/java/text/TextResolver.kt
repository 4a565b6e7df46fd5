package text

import i18n.Localizer

/** Resolves the texts a landscape shows; [DEFAULT] shows them as written. */
open class TextResolver {
    companion object {
        @JvmField
        val DEFAULT = TextResolver()

        /** The locale texts are shown in (the program's). */
        val locale: String get() = Localizer.locale

        /**
         * The text of a landscape (its text [key]) in [locale]: the program's translation when
         * the locale is the program's, else null (the caller keeps the text as written).
         */
        fun resolve(locale: String, key: String, text: String): String? =
            if (locale == Localizer.locale) Localizer.translate(text) else null
    }
}
